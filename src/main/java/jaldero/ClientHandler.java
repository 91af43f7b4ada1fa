/*
 * Serves one client connection on its own thread. Each chunk read from the socket becomes an
 * InputMessage and its header check runs; if that check returns 350, the opcode from getValue(4)
 * picks a handler. Handlers read request fields from offset 40 onward and call into the JaldeRo
 * server to add jobs or proxies, list devices or logs, or read event logs. Each handler leaves its
 * reply in outMsgBytes through CreateOutputMsg, and run sends that reply.
 */
package jaldero;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import tool.Tool;

public class ClientHandler extends Thread {
  public ClientHandler(Socket so, JaldeRo server,ThreadGroup parent) {
    // The thread joins the given group and is named after the client's IP address.
    super(parent,so.getInetAddress().getHostAddress());
    this.so = so;
    this.server = server;
  }

  Socket so;
  JaldeRo server;
  int readbytes;
  BufferedInputStream in;
  BufferedOutputStream out;
  /**
   * One read fills at most this buffer, and each read is handled as one whole message.
   */
  byte[] buf = new byte[4096 + 28];
  CreateOutputMsg cmd = new CreateOutputMsg();
  InputMessage inMsg;
  byte[] outMsgBytes;

  public void close() {
    try {
      this.so.close();
    }
    catch (IOException e) {
      System.out.println("client handler close");
    }
  }

  public int handleAddPrimary() {
    int rc = 350;
    String ip = Tool.getIPString(inMsg.msg, 40);
    // The port is 2 bytes, right after the 4-byte IP field at 40.
    int port = Tool.getInt(inMsg.msg, 44,2);
    server.addJob(ip,port);
    outMsgBytes = cmd.createMsg(inMsg, 350);
    return rc;
  }

  public int handleAddProxy() {
    int rc = 350;
    String ip = Tool.getIPString(inMsg.msg, 40);
    server.addProxy(ip);
    outMsgBytes = cmd.createMsg(inMsg, 350);
    return rc;
  }

  public int handleGetAllDevice() {
    int rc = 350;
    int type = Tool.getInt(inMsg.msg, 40,1);
    // Type 0 lists the live device handler threads; any other value rebuilds the log list first
    // and lists the logged uids instead.
    if (type == 0) {
      outMsgBytes = cmd.createGetAllDevice(inMsg, server.deviceThreads);
    }
    else {
      server.initLogList();
      outMsgBytes = cmd.createGetAllDevice(inMsg, server.allLogs);
    }
    return rc;
  }

  public int handleGetEvtLog() {
    int rc = 350;
    int uid = Tool.getInt(inMsg.msg, 40, 4);
    // An unknown uid gets status 349 and no body.
    if (!server.hasLogUID(uid)) {
      rc = 349;
      return rc;
    }
    int sIndex = Tool.getInt(inMsg.msg, 44, 4);
    // A start index of 0 is read as 1, so 0 and 1 ask for the same start.
    sIndex = sIndex == 0 ? 1 : sIndex;
    int size = inMsg.getValue(16);
    outMsgBytes = cmd.createGetEventLog(inMsg, server.getLogByte(uid, sIndex, size), sIndex, uid);
    return rc;
  }

  public int handleGetEvtLogSize() {
    int rc = 350;
    int uid = Tool.getInt(inMsg.msg, 40, 4);
    if (!server.hasLogUID(uid)) {
      rc = 349;
      return rc;
    }
    outMsgBytes = cmd.createGetEvtLogSize(inMsg, uid, server.getLogSize(uid));
    return rc;
  }

  public void run() {
    try {
      in = new BufferedInputStream(so.getInputStream());
      out = new BufferedOutputStream(so.getOutputStream());
      while ( (readbytes = in.read(buf)) != -1) {
        inMsg = new InputMessage(buf, readbytes);
        int rc = inMsg.checkHeaderCRC();
        Tool.printHexBytes(inMsg.msg, "ClientHandler rec:");
        if (rc == 350) {
          switch (inMsg.getValue(4)) {
            case 0x0053:
              rc = handleAddPrimary();
              break;
            case 0x0054:
              rc = handleAddProxy();
              break;
            case 0x0050:
              rc = handleGetAllDevice();
              break;
            case 0x0009:
              rc = handleGetEvtLog();
              break;
             case 0x0051:
              rc = handleGetEvtLogSize();
              break;
            default:
              rc = 348;
          }
        }
        // outMsgBytes still holds the previous message's reply, so any status other than 350
        // rebuilds a header-only reply here rather than resending old data.
        if (rc != 350 || outMsgBytes==null)
          outMsgBytes = cmd.createMsg(inMsg, rc);
        Tool.printHexBytes(outMsgBytes, "ClientHandler send:");
        out.write(outMsgBytes);
        out.flush();
      }
    }
    catch (IOException e) {
      System.out.println("client stop");
    }
    // Reached at end of stream or after an I/O error.
    close();
  }
}
