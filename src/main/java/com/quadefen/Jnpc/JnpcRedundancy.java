package com.quadefen.Jnpc;

import Redundancy.RedandantListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * JNPC redundancy controller that encapsulate the detail of redundancy
 * mechanism, providing services like sending and syncing config data.
 */
public class JnpcRedundancy extends Thread implements RedandantListener {
  /** package header offset (bytes) */
  static int HEADER_OFFSET = 4;
  /** data section size (bytes) */
  static int DATA_SECTION_SIZE = 512;

  /** client package handler */
  ClientPackHandler m_clientHandler;
  /** mapping between client and server send handler */
  HashMap m_clientMap;
  /** lock guarding the client map */
  Object m_mutex = new Object();
  /** NPC main instance */
  NpcMain m_npcMain;
  /** config file sync period (in seconds) */
  int SYNC_SEC = 300;
  byte m_buf[] = null;
  int m_offset = -1;
  volatile boolean m_bCfgFileActCompleted = false;
  /** the config sync thread of the current server connection (runs run()) */
  Thread m_syncThread = this;

  /**
   * Construct a JNPC redundancy object.
   * 
   * @param obj -
   *          NPC main instance
   * @param syncTime -
   *          config file sync cycle time (in second)
   * 
   */
  public JnpcRedundancy(NpcMain obj, int syncTime) {
    // init
    m_clientHandler = null;
    m_clientMap = new HashMap();

    // set object instance
    m_npcMain = obj;

    // config file sync cycle time
    SYNC_SEC = syncTime;
  }

  /**
   * Convert byte array to int. e.g. {0x01, 0x02, 0x03, 0x04} to {0x04030201}
   * 
   * @param data -
   *          source data of byte array
   * @param begin -
   *          begin index of source data
   * @param len -
   *          length
   * @return integer converted
   */
  public static int byte2Int(byte[] data, int begin, int len) {
    int ret = 0;
    int offset = 0;

    for (int i = begin; i < begin + len; i++, offset++) {
      ret += (data[i] & 0xff) << (offset * 8);
    }

    return ret;
  }

  public int clientRecv(Socket sock, byte[] data, int dataLen) {
    System.out.println("Received redundant package! Length: " + dataLen);

    if (dataLen > 0) {
      if (data[0] == (byte) 0xfa && data[1] == (byte) 0xee) {
        // package handler
        if (m_clientHandler != null) {
          m_clientHandler.addRecvPackage(data);
        }
      }
    }
    return 0;
  }

  public int clientTimeout() {
    // the server is gone: stop the config sync, as systemRestarted() does
    m_syncThread.interrupt();
    return 0;
  }

  /**
   * Construct a package header for server/client communication
   * 
   * @param b -
   *          byte array
   * @param cmd -
   *          command
   */
  void makeHeader(byte[] b, int cmd) {
    Arrays.fill(b, (byte) 0);

    if (b.length >= HEADER_OFFSET) {
      b[0] = (byte) 0xfa;
      b[1] = (byte) 0xee;
      writeInt2Byte(b, cmd, 2, 2);
    }
  }

  public int newConnectionAccepted(Socket socket) {
    synchronized (m_mutex) {
      InetAddress addr = socket.getInetAddress();

      // add proxy sockets
      m_npcMain.m_jaldeRo.addProxy(addr.getHostAddress());

      // add into client sockets
      m_clientMap.put(socket, new ServerSendHandler(socket));
    }
    return 0;
  }

  public int prepareSendReleaseRequest() {
    System.out.println("prepareSendReleaseRequest()");

    while (!m_bCfgFileActCompleted) {
      try {
        Thread.sleep(100);
      } catch (Exception e) {
        // nothing
      }
    }

    return 0;
  }

  /**
   * Thread run method
   */
  public void run() {
    try {
      while (!currentThread().isInterrupted()) {
        Thread.sleep(SYNC_SEC * 1000);

        try {
          if (m_clientHandler != null) {
            m_clientHandler.sendCfgFileRequest();
          }
        } catch (IOException e) {
          // do nothing
        }
      }
    } catch (InterruptedException e) {
      // do nothing
    }
  }

  public int serverConnected(Socket socket) {
    // set flag
    opened = false;
    m_bCfgFileActCompleted = false;

    // start thread, ending the previous connection's
    if (m_clientHandler != null)
      m_clientHandler.interrupt();
    m_clientHandler = new ClientPackHandler(this, socket);

    try {
      m_clientHandler.sendCfgFileRequest();
    } catch (IOException e1) {
      // the request never went out: nothing to wait for
      m_bCfgFileActCompleted = true;
    }

    // wait for action completed
    while (!m_bCfgFileActCompleted) {
      try {
        Thread.sleep(100);
      } catch (Exception e) {
        // nothing
      }
    }

    // an ended thread can't be started again: each connection gets a sync thread of its own
    m_syncThread = new Thread(this, "Config sync");
    m_syncThread.start();

    return 0;
  }

  boolean opened = false;

  public int serverOnlined() {
    System.out.println("Server ready online...");
    m_npcMain.setNpcStatusCmd(NpcMain.DO_START_STATUS);
    m_bCfgFileActCompleted = false;
    return 0;
  }

  public int serverRecv(Socket sock, byte[] data, int dataLen) {
    if (data[0] == (byte) 0xfa && data[1] == (byte) 0xee) {
      int cmd = byte2Int(data, 2, 2);

      switch (cmd) {
      case 0x01:
        ServerSendHandler svrHandler = null;
        synchronized (m_mutex) {
          svrHandler = (ServerSendHandler) m_clientMap.get(sock);
        }

        int port = byte2Int(data, HEADER_OFFSET, 4);

        if (svrHandler != null) {
          try {
            svrHandler.sendConfirm(1, 0);
            svrHandler.sendCfgFile(sock.getInetAddress().getHostAddress(), port);
          } catch (IOException e) {
            // do nothing
          }
        }
        break;
      }
    }

    return 0;
  }

  /**
   * System restart event fired by NPC
   * 
   * @param clientSocketList -
   *          client socket list
   */
  public int systemRestart(ArrayList clientSocketList) {
    System.out.println("systemRestart()");

    // kill all controllers
    m_npcMain.killAllControllers();

    // stop JNPC service
    m_npcMain.setNpcStatusCmd(NpcMain.DO_STOP_STATUS);

    // notify state has changed
    m_syncThread.interrupt();

    // if it does require to restart npc, restart it
    if (m_npcMain.getRestartNpcMode() == true) {
      try {
        // get java.class.path system property
        String classpath = System.getProperty("java.class.path");

        // restart NPC in a new process
        Runtime.getRuntime().exec(new String[] {System.getProperty("java.home")
          + "/bin/java", "-classpath", classpath, "com.quadefen.Jnpc.NpcMain"});

        // delay 5 seconds
        Thread.sleep(5 * 1000);

        // exit system
        System.exit(-100);
      } catch (Exception e) {
        // do nothing
      }
    }

    return 0;
  }

  public int systemRestarted() {
    System.out.println("systemRestarted()");
    m_syncThread.interrupt();
    return 0;
  }

  public int systemTerminated(Exception e) {
    return 0;
  }

  /**
   * Convert Int to byte
   * 
   * @param data -
   *          byte array to be returned
   * @param value -
   *          integer value
   * @param begin -
   *          array begin index
   */
  public static void writeInt2Byte(byte[] data, int value, int begin, int len) {
    int offset = 0;

    // filling bytes with padding 0
    Arrays.fill(data, begin, begin + len, (byte) 0);

    // fill data byte by byte
    for (int i = begin; i < begin + len; i++, offset++) {
      data[i] = (byte) ((value >> (offset * 8)) & 0xff);
    }
  }

  /**
   * Class to send cfg file to remote server
   */
  class ServerSendHandler {
    OutputStream out;
    Socket socket;

    /**
     * @param sock
     */
    ServerSendHandler(Socket sock) {
      // keep socket and get its output stream
      socket = sock;

      try {
        out = sock.getOutputStream();
      } catch (Exception e) {
        // nothing
      }

    }

    /**
     * Send config file to peer
     * 
     * @param strIp -
     *          peer IP address
     * @param port -
     *          peer port
     */
    void sendCfgFile(String strIp, int port) {

      try {
        FileInputStream cfgFile = new FileInputStream("./config");
        int length = cfgFile.available();

        byte[] b = new byte[4 + length];
        writeInt2Byte(b, length, 0, 4);
        cfgFile.read(b, 4, length);
        cfgFile.close();

        Socket dataSocket = null;

        try {
          dataSocket = new Socket(strIp, port);
        } catch (IOException e) {
          System.err.println("Connect to client data port " + port
            + " failed");
          return;
        }

        try {
          OutputStream out = dataSocket.getOutputStream();
          out.write(b);
          out.flush();
        } finally {
          dataSocket.close();
        }
      } catch (FileNotFoundException e) {
        System.err
          .println("File config file not found, send action abort");
        return;
      } catch (IOException e) {
        System.err
          .println("Send new cfg file to redundancy server failed, socket closed");
        return;
      }

      System.out.println("JNPC cfg file has sent!");
    }

    /**
     * Send confirmation to remote peer
     * 
     * @param cmd -
     *          command
     * @param status -
     *          confirmation status
     * @throws IOException -
     */
    void sendConfirm(int cmd, int status) throws IOException {
      byte[] b = new byte[6];
      b[0] = (byte) 0xfa;
      b[1] = (byte) 0xee;
      writeInt2Byte(b, cmd, 2, 2);
      writeInt2Byte(b, status, 4, 2);

      out.write(b);
      out.flush();
    }

  }

  /**
   * Class to handle client package
   */
  static class ClientPackHandler extends Thread {
    ArrayList m_listPackage;
    Object mutex;
    OutputStream out;
    Socket socket;
    private final JnpcRedundancy redundancy;

    /**
     * Constructor
     * 
     * @param redundancy -
     *          owning redundancy controller
     * @param sock
     */
    ClientPackHandler(JnpcRedundancy redundancy, Socket sock) {
      this.redundancy = redundancy;
      m_listPackage = new ArrayList();
      mutex = new Object();
      socket = sock;
      try {
        out = socket.getOutputStream();
      } catch (Exception e) {
        // nothing
      }

      this.setDaemon(true);
      this.start();
    }

    /**
     * Add received package into queue
     * 
     * @param data -
     *          package data
     */
    synchronized void addRecvPackage(byte[] data) {
      m_listPackage.add(data);
    }

    /**
     * Handle package from received server
     * 
     * @param b -
     *          byte array received
     * @return 0
     */
    int handleClientPackage(byte[] b) {
      int cmd = byte2Int(b, 2, 2);
      return 0;
    }

    /**
     * Remove a received package from queue
     * 
     * @param index -
     *          element index to be removed
     */
    synchronized void removeRecvPackage(int index) {
      m_listPackage.remove(index);
    }

    /**
     * Thread run method
     */
    public void run() {
      try {
        while (!currentThread().isInterrupted()) {
          synchronized (this) {
            // get size
            int size = m_listPackage.size();

            if (size > 0) {
              // check queue received
              byte[] b = (byte[]) m_listPackage.get(0);

              // handle RX package
              handleClientPackage(b);

              // remove from queue
              removeRecvPackage(0);
            }
          }

          // sleep
          Thread.sleep(100);
        }
      } catch (InterruptedException e) {
        // do nothing
      }
    }

    /**
     * Send request for sending new config file, status of sending & received
     * cfg file
     * 
     * @throws IOException -
     */
    void sendCfgFileRequest() throws IOException {
      // create a random port to receive data
      RandomDataServer dataSvr = new RandomDataServer(this);

      synchronized (mutex) {
        if (dataSvr.port == -1) {
          System.err.println("RandomDataServer bind free port failed");
          return;
        }
      }

      // create data
      byte[] data = new byte[HEADER_OFFSET + 4];

      redundancy.makeHeader(data, 0x01);
      writeInt2Byte(data, dataSvr.port, HEADER_OFFSET, 4);

      out.write(data);
      out.flush();
    }

    /**
     * Server that can be bound in a random port to receive remote cfg file.
     * <br>
     * Data format: [4 bytes of length info][raw data] *
     */
    static class RandomDataServer extends Thread {
      int port;
      ServerSocket svr;
      int index = 1, length = 1, offset = 0, writeSize = 0;
      byte[] buf = new byte[DATA_SECTION_SIZE];
      byte[] data = null;
      ClientPackHandler clientHandler;

      /**
       * Constructor
       * 
       * @param clientHandler -
       *          client handler
       */
      RandomDataServer(ClientPackHandler clientHandler) {
        // set client handler
        this.clientHandler = clientHandler;

        try {
          synchronized (clientHandler.mutex) {
            svr = new ServerSocket(0);
            port = svr.getLocalPort();

            System.out.println("RandomDataServer bind in port " + port);
          }
        } catch (IOException e) {
          e.printStackTrace();
          port = -1;
          // no data server: the action has ended
          clientHandler.redundancy.m_bCfgFileActCompleted = true;
          return;
        }

        start();
      }

      public void run() {
        Socket sock = null;
        try {
          int dataOffset;
          // a peer that never connects is given up before the next request
          svr.setSoTimeout(clientHandler.redundancy.SYNC_SEC * 1000);
          sock = svr.accept();
          svr.close();

          while (!sock.isClosed() && offset < length) {
            dataOffset = 0;

            // receive data
            InputStream in = sock.getInputStream();

            // read
            int size = in.read(buf);

            if (size == -1) {
              return;
            }

            // check index
            if (index == 1) {
              // get cfg size in first socket read
              length = byte2Int(buf, 0, 4);

              if (length < 0) {
                return;
              }

              // cfg data length
              dataOffset = 4;
              data = new byte[Math.min(length, DATA_SECTION_SIZE)];
              writeSize = size - dataOffset > length ? length : size
                - dataOffset;
            } else {
              writeSize = (size + offset > length) ? length - offset : size;
            }

            // grow buffer as data arrives
            if (offset + writeSize > data.length) {
              data = Arrays.copyOf(data, Math.min(length,
                Math.max(offset + writeSize, data.length * 2)));
            }

            // merge
            System.arraycopy(buf, dataOffset, data, offset, writeSize);
            offset += writeSize;
            index++;
          }

          // write to config.new
          FileOutputStream file = new FileOutputStream("./config.new", false);
          file.write(data);
          file.flush();
          file.close();
          sock.close();

          System.out.println("Write to config.new, " + data.length
            + " bytes");
        } catch (IOException e) {
          // do nothing
        } finally {
          // ended, also when it failed: release the sockets and whoever waits for it
          try {
            svr.close();
            if (sock != null)
              sock.close();
          } catch (IOException e) {
            // nothing
          }
          clientHandler.redundancy.m_bCfgFileActCompleted = true;
        }
      }
    }

  }
}
