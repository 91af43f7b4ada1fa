package jaldero;

import jalterix.message.CreateAgentCmd;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import tool.Tool;

/**
 * Keeps the proxies' isAlive in step. A proxy is another server running this program, so both
 * ends of JaldeRo.SYNC_PORT are this thread: every SYNC_TIME it sends each listed proxy, at the
 * proxy's SYNC_PORT, the add-proxy frame (CreateAgentCmd.addProxy, opcode 0x54) naming this
 * server's own address (JaldeRo.ip). The receiver marks that address alive if it lists it and
 * answers with a status frame (350, or InputMessage's error status); the sender marks the proxy
 * alive when the answer is 350 and not alive when the connection or the answer fails. Each round
 * and each frame received refreshes the proxy table; close() ends both the rounds and the
 * listening.
 */
public class ProxySyncThread extends Thread {
    static final int SYNC_TIME = 10 * 1000;
    static final int TIMEOUT = 3000;
    JaldeRo server;
    ServerSocket listen;
    CreateAgentCmd cmd = new CreateAgentCmd(false);
    CreateOutputMsg out = new CreateOutputMsg();

    public ProxySyncThread(JaldeRo server) {
        super("Proxy sync");
        this.server = server;
        server.initProxy();
        try {
            listen = new ServerSocket(JaldeRo.SYNC_PORT);
            // Frames from the other servers are answered on a thread of their own, so two servers
            // syncing each other at the same time don't wait for each other.
            new Thread("Proxy sync listen") {
                public void run() {
                    try {
                        while (true) {
                            answer(listen.accept());
                        }
                    } catch (IOException e) {}
                }
            }.start();
        } catch (IOException e) {
            System.out.println("Proxy sync port " + JaldeRo.SYNC_PORT + " error:" + e);
        }
        start();
    }

    void answer(Socket so) {
        try {
            so.setSoTimeout(TIMEOUT);
            byte[] buf = new byte[4096];
            InputMessage in = new InputMessage(buf, so.getInputStream().read(buf));
            int rc = in.checkHeaderCRC();
            if (rc == 350 && in.getValue(4) != 0x54) {
                rc = 348;
            }
            if (rc == 350) {
                IPEntry entry = server.getIPEntryByIp(Tool.getIPString(in.msg, 40));
                if (entry != null) {
                    entry.isAlive = true;
                    server.proxyModel.fireTableDataChanged();
                }
            }
            so.getOutputStream().write(out.createMsg(in, rc));
        } catch (Exception e) {
            System.out.println("Proxy sync from " + so.getInetAddress().getHostAddress() +
                " error:" + e);
        }
        try {
            so.close();
        } catch (IOException e) {}
    }

    public void close() {
        interrupt();
        try {
            if (listen != null) {
                listen.close();
            }
        } catch (IOException e) {}
    }

    public void run() {
        try {
            while (!isInterrupted()) {
                syncProxys();
                sleep(SYNC_TIME);
            }
        } catch (InterruptedException e) {}
        close();
        System.out.println("Proxy sync thread stop");
    }

    boolean sync(String ip) {
        Socket so = new Socket();
        boolean rc = false;
        try {
            so.connect(new InetSocketAddress(ip, JaldeRo.SYNC_PORT), TIMEOUT);
            so.setSoTimeout(TIMEOUT);
            so.getOutputStream().write(cmd.addProxy(JaldeRo.ip));
            byte[] buf = new byte[4096];
            InputMessage in = new InputMessage(buf, so.getInputStream().read(buf));
            rc = in.checkHeaderCRC() == 350 && in.getValue(16) == 350;
        } catch (Exception e) {}
        try {
            so.close();
        } catch (IOException e) {}
        return rc;
    }

    void syncProxys() {
        Object[] proxys = server.allProxys.toArray();
        for (int i = 0; i < proxys.length; i++) {
            IPEntry entry = (IPEntry) proxys[i];
            entry.isAlive = sync(entry.ip);
        }
        server.proxyModel.fireTableDataChanged();
    }
}
