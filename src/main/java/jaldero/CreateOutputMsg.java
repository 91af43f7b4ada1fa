/*
 * Builds the byte replies that the client handler sends. Each reply is a 40-byte header copied
 * from the request, then a body, then a 4-byte CRC32 trailer. setHeader echoes the request header
 * and patches in the status and body length, each create method fills its body, and setCRC seals
 * the array last. The array built last also stays in rc.
 */
package jaldero;

import java.net.InetAddress;
import java.util.List;
import java.util.zip.CRC32;

import tool.Tool;

public class CreateOutputMsg {
  /**
   * A 40-byte header plus a 4-byte CRC trailer; a header-only reply is exactly this long.
   */
  final int BASESIZE = 40 + 4;
  public byte[] rc;

  public byte[] createGetAllDevice(InputMessage inMsg, List log) {
    int count = log.size();
    // Each logged uid gets a 16-byte record starting at 40, with the uid at offset 4 within it and
    // the other bytes left zero.
    rc = new byte[BASESIZE + count * 4 * 4];
    setHeader(inMsg.msg, rc, 350, count * 4 * 4);
    for (int i = 0; i < count; i++) {
      int uid = Integer.parseInt(log.get(i).toString());
      Tool.setValue(rc, uid, BASESIZE + i * 16, 4);
    }
    setCRC(rc);
    return rc;
  }

  public byte[] createGetAllDevice(InputMessage inMsg, ThreadGroup devicesGroup) {
    // activeCount is only an estimate, so the count that enumerate actually fills is what sizes
    // the reply.
    int count = devicesGroup.activeCount();
    Thread[] ts = new Thread[count];
    count = devicesGroup.enumerate(ts);
    rc = new byte[BASESIZE + count * 4 * 4];
    setHeader(inMsg.msg, rc, 350, count * 4 * 4);
    for (int i = 0; i < count; i++) {
      try {
        DeviceHandler devH = (DeviceHandler) ts[i];
        // Record i starts at 40+i*16 and holds device id, uid, IP, 2-byte port, SSL flag and one
        // spare byte; two devices give 76 bytes with the CRC at 72.
        Tool.setValue(rc, devH.device.deviceID, 40 + i * 16, 4);
        Tool.setValue(rc, devH.device.uid, BASESIZE + i * 16, 4);
        byte[] ips = toIPByte(devH.device.getAgent().ip);
        Tool.setValue(rc, ips, BASESIZE + 4 + i * 16, 4);
        Tool.setValue(rc, devH.device.getAgent().port, BASESIZE + 8 + i * 16, 2);
        Tool.setValue(rc, devH.device.getAgent().useSSL ? 1 : 0, BASESIZE + 10 + i * 16, 1);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    setCRC(rc);
    return rc;
  }

  public byte[] createGetEventLog(InputMessage inMsg, byte[] evtByte, int index, int uid) {
    // The body is uid at 40, start index at 44, then the event bytes at 48; for example, 160 event
    // bytes give 212 bytes with the CRC at 208.
    rc = new byte[BASESIZE + evtByte.length + 4 * 2];
    setHeader(inMsg.msg, rc, 350, evtByte.length + 4 * 2);
    Tool.setValue(rc, uid, 40, 4);
    Tool.setValue(rc, index, BASESIZE, 4);
    System.arraycopy(evtByte, 0, rc, BASESIZE + 4, evtByte.length);
    setCRC(rc);
    return rc;
  }

  public byte[] createGetEvtLogSize(InputMessage inMsg, int uid, int size) {
    rc = new byte[BASESIZE + 2 * 4];
    setHeader(inMsg.msg, rc, 350, 2 * 4);
    Tool.setValue(rc, uid, 40, 4);
    Tool.setValue(rc, size, BASESIZE, 4);
    setCRC(rc);
    return rc;
  }

  public byte[] createMsg(InputMessage inMsg, int statusCode) {
    rc = new byte[BASESIZE];
    setHeader(inMsg.msg, rc, statusCode, 0);
    setCRC(rc);
    return rc;
  }

  private static void setCRC(byte[] msg) {
    int len = msg.length - 4;
    CRC32 crc = new CRC32();
    crc.update(msg, 0, len);
    long rc = crc.getValue();
    // Stored low byte first in the last four bytes.
    for (int i = 0; i < 4; i++) {
      msg[len + i] = (byte) (rc & 0xff);
      rc >>= 8;
    }
  }

  private void setHeader(byte[] out, int opCode, int status, int inputSize) {
    Tool.setValue(out, 0xaefa, 0, 2);
    Tool.setValue(out, 0x0028, 2, 2);
    Tool.setValue(out, opCode, 4, 2);
    out[8] = 0x01;
    Tool.setValue(out, status, 16, 2);
    Tool.setValue(out, inputSize, 20, 4);
  }

  private void setHeader(byte[] in, byte[] out, int status, int inputSize) {
    // Copying the request header echoes its opcode and other fields; bytes 18 and 19 are cleared
    // before the status is written.
    System.arraycopy(in, 0, out, 0, 40);
    out[8] = 0x1;
    out[18] = 0x0;
    out[19] = 0x0;
    Tool.setValue(out, status, 16, 2);
    Tool.setValue(out, inputSize, 20, 4);
  }

  private static byte[] toIPByte(String ip) {
    byte[] rc = new byte[4];
    try {
      rc = InetAddress.getByName(ip).getAddress();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return rc;
  }

}
