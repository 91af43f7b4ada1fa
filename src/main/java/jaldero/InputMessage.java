package jaldero;

import java.util.zip.CRC32;

import tool.Tool;

/**
 * A frame read from a proxy client, laid out as CreateAgentCmd builds it: header bytes 0-1 magic
 * fa ae, 2-3 mode, 4-5 opcode, 12-15 sequence number, 16-19 response type (the request size of
 * an event log request), 20-23 data length; data from 40; the last 4 bytes the CRC32 of all bytes
 * before them, low byte first.
 */
public class InputMessage {
  public byte[] msg;

  public InputMessage(byte[] buf, int len) {
    msg = new byte[len];
    System.arraycopy(buf, 0, msg, 0, len);
  }

  /**
   * 350 when the magic and the CRC hold; 344 (bad CRC, as an agent answers) for a frame too
   * short or with a wrong magic or CRC.
   */
  public int checkHeaderCRC() {
    if (msg.length < 44 || Tool.getInt(msg, 0, 2) != 0xaefa)
      return 344;
    CRC32 crc = new CRC32();
    crc.update(msg, 0, msg.length - 4);
    return crc.getValue() == Tool.getLong(msg, msg.length - 4, 4) ? 350 : 344;
  }

  /**
   * The header field at the given byte offset: 2 bytes below offset 12, 4 bytes from it.
   */
  public int getValue(int offset) {
    return Tool.getInt(msg, offset, offset < 12 ? 2 : 4);
  }
}
