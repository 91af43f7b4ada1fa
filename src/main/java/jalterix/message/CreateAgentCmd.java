/*
 * Builds framed request messages for an agent. Each public method allocates a fresh array, writes
 * header fields into bytes 0..23 through setHeader, places its payload from offset 40 (BASESIZE -
 * 4), then calls setCRC to fill the last 4 bytes. An array therefore spans 40 + payload length + 4
 * bytes, and the payload length is the value recorded in the header. The id counter is shared by
 * all builders and advances once per message, and rc keeps only the most recently built array.
 */
package jalterix.message;

import jalterix.AgentConfigInfor;

import java.util.zip.CRC32;

import tool.Tool;

public class CreateAgentCmd {
    /**
     * Header area plus the 4-byte CRC slot; a message with no payload, such as alive, is exactly
     * 44 bytes.
     */
    final int BASESIZE = 44; //基本的结构长度
    public byte[] rc;
    /**
     * Sequence number stored in bytes 12..15; setHeader skips 0, so 0 is never sent.
     */
    int id = 1;    //消息序列号
    /**
     * When true, setCRC writes nothing and the last 4 bytes stay zero.
     */
    boolean useSSL = false;

    public CreateAgentCmd(boolean ssl) {
        useSSL = ssl;
    }

    //添加主控制器到设备
    public byte[] addPrimary(String ip, int port) {
        // 52 bytes: IP in 40..43, port in 44..45, 46..47 zero, CRC in 48..51.
        rc = new byte[BASESIZE + 8];
        Tool.setValue(rc, Tool.getIpByte(ip), BASESIZE - 4, 4); //ip
        Tool.setValue(rc, port, BASESIZE, 2);  //port
        setHeader(rc, 0x53, 0, 8);
        this.setCRC(rc);
        return rc;
    }

    //添加代理设备的代理
    public byte[] addProxy(String proxyAddr) {
        rc = new byte[BASESIZE + 8];
        Tool.setValue(rc, Tool.getIpByte(proxyAddr), BASESIZE - 4, 4); //ipaddr
        setHeader(rc, 0x54, 0, 8);
        this.setCRC(rc);
        return rc;
    }

    //对代理进行认证
    public byte[] agentAuthenticate(String pwd) {
        // Length byte at 40 and password from 41; a 6-character password gives a 51-byte array
        // with its CRC in 47..50.
        rc = new byte[BASESIZE + 1 + pwd.length()];
        setHeader(rc, 0x68, 0, 1 + pwd.length());
        rc[BASESIZE - 4] = (byte) pwd.length(); //length of password
        Tool.setValue(rc, pwd.getBytes(), BASESIZE - 4 + 1, pwd.length());  //password
        this.setCRC(rc);
        return rc;
    }

    //连接保持
    public byte[] alive() {
        rc = new byte[BASESIZE];
        setHeader(rc, 0x35, 0, 0);
        this.setCRC(rc);
        return rc;
    }

    //用户认证用户登录
    public byte[] authenticate(String pwd, int devID) {
        // A null password is sent as length 0 with no password bytes, whereas lock, forceLock and
        // agentAuthenticate call pwd.length() directly.
        int l = pwd == null ? 0 : pwd.length();
        // Device ID at 40..43, bytes 44..51 zero except the length byte at 48, and password from
        // 52; only the low 8 bits of the length are kept.
        rc = new byte[BASESIZE + 8 + 4 + l];
        setHeader(rc, 0x48, 0, 12 + l);
        Tool.setValue(rc, devID, BASESIZE - 4, 4); //DeviceID
        rc[BASESIZE - 4 + 8] = (byte) (l & 0xff); //length of password
        Tool.setValue(rc, pwd == null ? new byte[0] : pwd.getBytes(), BASESIZE + 8, l);  //password
        this.setCRC(rc);
        return rc;
    }

    //清除日志记录
    public byte[] clearLog(long sequenceNo, int devID) {
        rc = new byte[BASESIZE + 8];
        setHeader(rc, 0x49, 0, 8);
        Tool.setValue(rc, devID, BASESIZE - 4, 4); //DeviceID
        Tool.setValue(rc, sequenceNo, BASESIZE, 4); //SequenceNo
        this.setCRC(rc);
        return rc;
    }

    //强制锁定
    public byte[] forceLock(String pwd, int devID) {
        int l = pwd.length();
        // Same layout as authenticate, under command 0x3a.
        rc = new byte[BASESIZE + 12 + l];
        setHeader(rc, 0x3a, 0, 12 + l);
        Tool.setValue(rc, devID, BASESIZE - 4, 4); //DeviceID
        rc[BASESIZE - 4 + 8] = (byte) l; //length of password
        Tool.setValue(rc, pwd.getBytes(), BASESIZE + 8, l);  //password
        this.setCRC(rc);
        return rc;
    }

    //得到全部通道信息
    public byte[] getAllComm() {
        rc = new byte[BASESIZE];
        setHeader(rc, 0x05, 0, 0);
        this.setCRC(rc);
        return rc;
    }

    //取全部设备信息
    public byte[] getAllDevices(int scope) {
        rc = new byte[BASESIZE + 4];
        // Only one byte of scope is stored; the other three payload bytes stay zero.
        rc[BASESIZE - 4] = (byte) scope;
        setHeader(rc, 0x50, 0, 4);
        this.setCRC(rc);
        return rc;
    }

    //得到代理配置信息
    public byte[] getConfigInfor() {
        rc = new byte[BASESIZE];
        this.setHeader(rc, 0x66, 0, 0);
        this.setCRC(rc);
        return rc;
    }

    //得到设备事件
    public byte[] getEvent(long seqno, int filter, int devID) {
        rc = new byte[BASESIZE + 8];
        // The filter goes in the header's response-type field (bytes 16..19), not in the payload.
        setHeader(rc, 0x09, filter, 8);
        Tool.setValue(rc, devID, BASESIZE - 4, 4); //DeviceID
        Tool.setValue(rc, seqno, BASESIZE, 4); //SequenceNo
        this.setCRC(rc);
        return rc;
    }

    //锁定设备
    public byte[] lock(String pwd, int devID) {
        int l = pwd.length();
        rc = new byte[BASESIZE + 12 + l];
        setHeader(rc, 0x36, 0, 12 + l);
        Tool.setValue(rc, devID, BASESIZE - 4, 4); //DeviceID
        rc[BASESIZE - 4 + 8] = (byte) l; //length of password
        Tool.setValue(rc, pwd.getBytes(), BASESIZE + 8, l);  //password
        this.setCRC(rc);
        return rc;
    }

    //代理登录
    public byte[] login(byte clientID, byte major, byte minor, byte[] ID) {
        // 24-byte payload: clientID at 40, byte 41 zero, major at 42, minor at 43, 4 ID bytes at
        // 44..47, then zeros up to the CRC at 64..67.
        rc = new byte[BASESIZE + 24];
        setHeader(rc, 0x32, 0, 24);
        rc[BASESIZE - 4 + 0] = clientID;
        rc[BASESIZE - 4 + 2] = major;
        rc[BASESIZE - 4 + 3] = minor;
        Tool.setValue(rc, ID, BASESIZE, 4);
        this.setCRC(rc);
        return rc;
    }

    //代理注销
    public byte[] logout() {
        rc = new byte[BASESIZE];
        this.setHeader(rc, 0x33, 0, 0);
        this.setCRC(rc);
        return rc;
    }


    //透明传输命令,可选择是否要求锁定
    public byte[] ndPassThrough(byte[] command, int respType, int deviceID, boolean lockRequire) {
        rc = new byte[BASESIZE + 8 + command.length];
        // Command 3 with a lock required, 4 without; passThrough always uses 3.
        int op = 3;
        if (lockRequire)
            op = 3;
        else op = 4;
        setHeader(rc, op, respType, 8 + command.length);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, command.length, BASESIZE, 2);  //命令长度,2字节
        // Command bytes start at 48, leaving 46..47 zero; a 10-byte command gives dataLength 18
        // and a 62-byte array with its CRC in 58..61.
        Tool.setValue(rc, command, BASESIZE + 4, command.length);
        this.setCRC(rc);
        return rc;
    }

    //透明传输命令
    public byte[] passThrough(byte[] command, int respType, int deviceID) {
        rc = new byte[BASESIZE + 8 + command.length];
        setHeader(rc, 0x03, respType, 8 + command.length);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        Tool.setValue(rc, command.length, BASESIZE, 2);  //命令长度,2字节
        Tool.setValue(rc, command, BASESIZE + 4, command.length);
        this.setCRC(rc);
        return rc;
    }

    //设置取设备事件的周期
    public byte[] pullEventPeriod(int sessionID, int period) {
        rc = new byte[BASESIZE + 8];
        setHeader(rc, 0x65, 0, 8);
        Tool.setValue(rc, sessionID, BASESIZE - 4, 4);
        Tool.setValue(rc, period, BASESIZE, 2);
        this.setCRC(rc);
        return rc;
    }

    //注册设备
    public byte[] register(int deviceID) {
        // Device ID fills the whole 4-byte payload; unLock and unRegister use the same layout.
        rc = new byte[BASESIZE + 4];
        setHeader(rc, 0x08, 0, 4);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        this.setCRC(rc);
        return rc;
    }

    //重启代理
    public byte[] reset(int mode) {
        rc = new byte[BASESIZE + 4];
        setHeader(rc, 0x61, 0, 4);
        Tool.setValue(rc, mode, BASESIZE - 4, 2);
        setCRC(rc);
        return rc;
    }

    //保存配置信息
    public byte[] saveConfigInfor(AgentConfigInfor infor) {
        rc = new byte[BASESIZE + 12];
        this.setHeader(rc, 0x67, 0, 12);
        // 12-byte payload: SSL flag at 40, byte 41 zero, listenPort 42..43, autoIP 44..47,
        // autoPort 48..49, pull 50..51.
        rc[BASESIZE - 4] = (byte) (infor.ssl ? 1 : 0);
        Tool.setValue(rc, infor.listenPort, BASESIZE - 2, 2);
        Tool.setValue(rc, infor.autoIP, BASESIZE, 4);
        Tool.setValue(rc, infor.autoPort, BASESIZE + 4, 2);
        Tool.setValue(rc, infor.pull, BASESIZE + 6, 2);
        setCRC(rc);
        return rc;
    }

    //设置认证代理密码
    public byte[] setAgentPassWD(String password) {
        rc = new byte[BASESIZE + 1 + password.length()];
        setHeader(rc, 0x69, 0, 1 + password.length());
        rc[BASESIZE - 4] = (byte) password.length(); //length of password
        Tool.setValue(rc, password.getBytes(), BASESIZE - 4 + 1, password.length());  //password
        setCRC(rc);
        return rc;
    }

    /**
     * Covers every byte but the last four, so it must run after the header and payload are
     * written; the 32-bit value is then stored low byte first. For alive it sums bytes 0..39 and
     * writes 40..43.
     */
    private void setCRC(byte[] rc) {
        if (useSSL) return; //使用SSL不需要校验
        int l = rc.length - 4;
        CRC32 crc32 = new CRC32();
        crc32.update(rc, 0, l);
        long crc = crc32.getValue();
        for (int i = 0; i < 4; i++) {
            rc[l++] = (byte) ((crc) & 0xffL);
            crc >>= 8;

        }

    }

    /**
     * Writes magic 0xfa 0xae, mode 0x028 at 2..3, command at 4..5, sequence id at 12..15, response
     * type at 16..19 and payload length at 20..23; bytes 6..11 and 24..39 stay zero.
     */
    private void setHeader(byte[] rc, int command, int respType, int dataLength) {
        rc[0] = (byte) 0xfa;
        rc[1] = (byte) 0xae;
        Tool.setValue(rc, 0x028, 2, 2); //mode=0x028
        Tool.setValue(rc, command, 4, 2);
        // Once id++ has wrapped through negative values back to 0, numbering restarts at 1.
        if (id == 0) id = 1;
        Tool.setValue(rc, id++, 12, 4);
        Tool.setValue(rc, respType, 16, 4);
        Tool.setValue(rc, dataLength, 20, 4);
    }

    //取消锁定设备
    public byte[] unLock(int deviceID) {
        rc = new byte[BASESIZE + 4];
        setHeader(rc, 0x37, 0, 4);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        this.setCRC(rc);
        return rc;
    }

    //注销设备
    public byte[] unRegister(int deviceID) {
        rc = new byte[BASESIZE + 4];
        setHeader(rc, 0x0b, 0, 4);
        Tool.setValue(rc, deviceID, BASESIZE - 4, 4);
        this.setCRC(rc);
        return rc;
    }


}
