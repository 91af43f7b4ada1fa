/*
 * Builds short command blocks made of a 4-byte head (2-byte class of service, descriptor byte,
 * qualifier byte) followed by a body. Every builder passes class 0 and descriptor 1 and differs
 * only in the qualifier code and body fields. Unlike the agent messages these carry no sequence
 * number or checksum, and each call returns a new array.
 */
package jalterix.message;

import tool.Tool;

public class CreateGeneralTargetCmd {
    public static final int CMDHEAD = 4;
    public static final int RSPHEAD = 8;

    //取磁盘机配置
    public byte[] getDeviceConfiguration(int devID, int AllocationLength) {
        byte[] rc = new byte[CMDHEAD + 8];
        setHead(rc, 0, 1, 42);
        rc[CMDHEAD + 2] = (byte) devID;  //设备ID
        Tool.setValue(rc, AllocationLength, CMDHEAD + 4, 4);
        return rc;
    }

    //取磁盘机描述
    public byte[] getDeviceDescriptor(int devID, int AllocationLength) {
        // 16 bytes: device ID at 6, a 2-byte allocation length at 8..9, and bytes 10..15 zero.
        byte[] rc = new byte[CMDHEAD + 12];
        setHead(rc, 0, 1, 41);
        rc[CMDHEAD + 2] = (byte) devID;  //设备ID
        Tool.setValue(rc, AllocationLength, CMDHEAD + 4, 2);
        return rc;
    }

    //读取磁盘机状态
    public byte[] getDeviceStatus(int deviceID, byte dataFormatRevisionMajor, byte dataFormatRevisionMinor) {
        // Revision bytes at 4 and 5 and a 4-byte device ID at 8..11, where the other builders put
        // a single ID byte at 6.
        byte[] rc = new byte[CMDHEAD + 8];
        setHead(rc, 0, 1, 44);
        rc[CMDHEAD + 0] = dataFormatRevisionMajor;
        rc[CMDHEAD + 1] = dataFormatRevisionMinor;
        Tool.setValue(rc, deviceID, CMDHEAD + 4, 4);
        return rc;
    }


    //取得逻辑单元配置信息
    public byte[] getLogicalUnitConfiguration(int devID, int luType) {
        byte[] rc = new byte[CMDHEAD + 8];
        setHead(rc, 0, 1, 34);
        rc[CMDHEAD + 2] = (byte) devID;  //设备ID
        Tool.setValue(rc, luType, CMDHEAD + 4, 4);
        return rc;
    }

    //取得逻辑单元信息
    public byte[] getLogicalUnitDescriptor(int deviceID, int devClass) {
        byte[] rc = new byte[CMDHEAD + 8];
        setHead(rc, 0, 1, 33);
        rc[CMDHEAD + 2] = (byte) deviceID;
        Tool.setValue(rc, devClass, CMDHEAD + 4, 2);
        return rc;
    }

    //取控制器的配置信息
    public byte[] getTargetConfiguration(int mode) {
        // Only the mode byte at 6 is set in the 4-byte body.
        byte[] rc = new byte[CMDHEAD + 4];
        setHead(rc, 0, 1, 18);
        rc[CMDHEAD + 2] = (byte) mode;
        return rc;
    }

    private void setHead(byte[] rc, int classOfService, int descriptor, int qualifier) {
        Tool.setValue(rc, classOfService, 0, 2);
        rc[2] = (byte) descriptor;
        rc[3] = (byte) qualifier;
    }


}
