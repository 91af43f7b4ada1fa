/*
 * Keeps one connected device's event history in a local log file and reports connection failures
 * to the server's job table. The constructor connects, loads controller pages and starts the
 * thread. run registers the device, appends events missed while offline, subscribes to new events,
 * then pings every pingTime ms. Records are fixed 160-byte blocks of event bytes, index and CRC32,
 * which checkLogFile uses to drop damaged records. Any failure marks the ConnectJob as not passed
 * and refreshes the job table.
 */
package jaldero;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.NotifyHandler;
import jalterix.event.Event;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.CRC32;

import tool.Tool;

public class DeviceHandler extends Thread implements Observer, NotifyHandler {
  public Device device;
  int uid;
  public String modelName;
  public String controllerName;
  /**
   * Shared by record writing and checking; each use resets it first because CRC32 accumulates.
   */
  CRC32 crc = new CRC32();
  ThreadGroup parent;
  String logFileName;
  static final int EVTSIZE = 152;
  /**
   * One saved record holds 152 event bytes, the index at 152 and the CRC at 156, for 160 bytes in
   * total.
   */
  static final int EVTSAVESIZE = EVTSIZE + 4 * 2;
  static final int CHECKOFFSET = EVTSIZE + 4;
  static long CHECKCODE = 0xa0bfaaeL;
  JaldeRo server;
  NpcMain mainObj;
  int pingTime = 10000;
  ConnectJob job;

  public DeviceHandler(NpcMain main, String ip, int port, boolean ssl, Device noConnectDevice,
                       ThreadGroup parent, ConnectJob job,JaldeRo server) throws
      AgentException, EIException, IOException {
    super(parent, ip+":"+noConnectDevice.uid);
    mainObj = main;
    this.parent = parent;
    this.server = server;
    uid = noConnectDevice.uid;
    this.job = job;
    logFileName = JaldeRo.LOGPATH + File.separator +
        uid + ".log";
    device = new Device(ip, port,noConnectDevice.uid, noConnectDevice.deviceID, (byte)4,ssl);
    // Routes this device's agent notifications to notifyCall.
    device.getAgent().handler = this;
    byte[][] cfgPages = {
        {1,8,108}};
    device.initControllerPagesData(cfgPages);
    modelName = device.getPage18().getModelName();
    controllerName = device.getPage18().getControllerName();
    start();
  }

  private void checkLogFile() {
    // An absent or empty file is left as it is.
    if (new File(this.logFileName).length() > 0) {
      BufferedInputStream in;
      try {
        in = new BufferedInputStream(new FileInputStream(this.logFileName));
        byte[] buf = new byte[EVTSAVESIZE];
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        int c;
        // A short read ends the loop, so a partial last record is dropped along with any record
        // whose CRC fails.
        while ( (c = in.read(buf)) == EVTSAVESIZE) {
          if (isValidEvent(buf))
            bs.write(buf);
        }
        in.close();
        bs.flush();
        // The file is rewritten with only the records that passed.
        FileOutputStream out = new FileOutputStream(this.logFileName);
        out.write(bs.toByteArray());
        out.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public void close() {
    try {
      this.device.close();
    }
    catch (Exception e) {
      System.out.println("Device Handler close");
    }
  }

  private byte[] getSaveEventByte(Event evt) {
    byte[] rc = new byte[EVTSAVESIZE];
    // The index is written before the event bytes are copied to offset 0, so the CRC covers both.
    Tool.setValue(rc, evt.index, EVTSIZE, 4);
    System.arraycopy(evt.getSourceByte(), 0, rc, 0, evt.getSourceByte().length);
    crc.reset();
    crc.update(rc, 0, CHECKOFFSET);
    Tool.setValue(rc, crc.getValue(), CHECKOFFSET, 4);
    return rc;
  }

  public void initEvtLog() throws AgentException, EIException, IOException {
    byte[] buffer = new byte[EVTSAVESIZE];
    RandomAccessFile logFile = null;
    // Creates the log directory the first time so that RandomAccessFile can create the file.
    if (!new File(this.logFileName).exists()) {
      File f = new File(new File(this.logFileName).getParent());
      f.mkdirs();
    }
    checkLogFile();
    List lostEvt = new ArrayList();
    logFile = new RandomAccessFile(logFileName, "rw");
    if (logFile.length() != 0) {
      // The last record holds the newest logged event; a 480-byte file has 3 records, and the last
      // starts at 320.
      long evtCount = logFile.length() / EVTSAVESIZE;
      long evtIndex = device.getAgent().curEvtIndex;
      long pos = EVTSAVESIZE * (evtCount - 1);
      --evtIndex;
      logFile.seek(pos);
      logFile.read(buffer);
      long logIndex = Tool.getLong(buffer, EVTSIZE, 4);
      Event lastEvtInlog = Event.getEvent(buffer, device.getAgent(), logIndex);
      Event lastEvt = device.getAnEvent(evtIndex);
      // walk back from the newest controller event until reaching the last one already logged
      while (true) {
        // An event counts as missed if it is newer in time, or has the same time and a higher
        // controller index; adding at 0 keeps them oldest first. With curEvtIndex 10 and event 7
        // matching the log's last, events 9 and 8 are taken, 7 stops the walk, and the list is [8,
        // 9].
        if (lastEvt != null &&
            (lastEvt.getTimeInMillSecs() > lastEvtInlog.getTimeInMillSecs() ||
             (lastEvt.getTimeInMillSecs() == lastEvtInlog.getTimeInMillSecs() &&
              lastEvt.getControllerEvtIndex() >
              lastEvtInlog.getControllerEvtIndex()))) {
             lostEvt.add(0, lastEvt);
          --evtIndex;
          if (evtIndex < 0) {
            break;
          }
          lastEvt = device.getAnEvent(evtIndex);
        }
        else {
          break;
        }
      }
    }
    else {
      // With no log yet, every event the device holds is saved.
      lostEvt.addAll(device.getAllEvents());
    }
    logFile.seek(logFile.length());
    for (Iterator i = lostEvt.iterator(); i.hasNext(); ) {
      Event evt = (Event) i.next();
      System.out.println("save new event:" + evt);
      logFile.write(getSaveEventByte(evt));
    }
    logFile.close();
  }

  /**
   * Recomputes the CRC over the first 156 bytes and compares it with the stored 4-byte value.
   */
  private boolean isValidEvent(byte[] buf) {
    long rr = Tool.getLong(buf, CHECKOFFSET, 4);
    boolean rc = true;
    crc.reset();
    crc.update(buf, 0, CHECKOFFSET);
    long chk = crc.getValue();
    if (chk != rr) {
      rc = false;
    }
    return rc;
  }

  public void notifyCall(int code, int type) {
    // Code 0x72 marks the job failed only with type 0x6; code 0x71 does so for any type.
    if (code == 0x72) {
      if (type == 0x6) {
        job.pass = false;
        server.jobModel.fireTableDataChanged();
      }
    }
    else
    if (code == 0x71) {
      job.pass = false;
      server.jobModel.fireTableDataChanged();
    }
  }

  public void run() {
    try {
      device.register();
      initEvtLog();
      device.addEvtListener(this);
      // Each pass sleeps, then pings; an interrupt during sleep throws, so the catch marks the job
      // failed.
      while (!currentThread().isInterrupted()) {
        sleep(pingTime);
        device.isAlive();
        System.out.println("ping:"+device.getAgent().ip+":"+device.uid);
        System.out.println("active count:"+parent.activeCount());
      }
    }
    catch (Exception e) {
      job.pass = false;
      server.jobModel.fireTableDataChanged();
    }
    close();
    System.out.println("device handle stop");
  }

  public void update(Observable o, Object arg) {
    List newEvts = (List) arg;
    try {
      RandomAccessFile logFile = new RandomAccessFile(logFileName, "rw");
      // New events are appended in list order, and mainObj.update runs only if every write
      // succeeds.
      logFile.seek(logFile.length());
      for (Iterator i = newEvts.iterator(); i.hasNext(); ) {
        Event evt = (Event) i.next();
        System.out.println("save new event:" + evt);
        logFile.write(getSaveEventByte(evt));
      }
      logFile.close();
      mainObj.update(uid, arg);
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
}
