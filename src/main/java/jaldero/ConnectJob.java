package jaldero;

import jalterix.Agent;

import java.util.Vector;

/**
 * One primary agent to watch. reset() checks it in the background: a new Agent logs in and reads
 * the agent's devices (getAllComm), then the connection is closed again; DeviceHandler opens its
 * own connection per device.
 */
public class ConnectJob {
    static final int TRIES = 3;
    public String ip;
    public int port;
    /** true when the last check reached the agent */
    public volatile boolean pass;
    /** tries left in the running check; 0 when no check runs */
    public volatile int tryTime;
    /** the agent of the last check; agent.devices lists its devices */
    public Agent agent;

    /**
     * check starts the connection check at once (the list file's jobs); otherwise reset() starts
     * it later.
     */
    public ConnectJob(String ip, int port, boolean check) {
        this.ip = ip;
        this.port = port;
        if (check) {
            reset();
        }
    }

    public void reset() {
        pass = false;
        tryTime = TRIES;
        new Thread("check " + this) {
            public void run() {
                while (tryTime > 0) {
                    Agent a = null;
                    try {
                        a = new Agent(ip, port, (byte) 4, false);
                        a.login();
                        a.getAllComm();
                        agent = a;
                        pass = true;
                        tryTime = 0;
                    } catch (Exception e) {
                        System.out.println("Primary agent " + ConnectJob.this + " check failed:" +
                            e);
                        if (--tryTime > 0) {
                            try {
                                sleep(1000);
                            } catch (InterruptedException ie) {
                                tryTime = 0;
                            }
                        }
                    }
                    if (a != null) {
                        a.close();
                    }
                }
            }
        }.start();
    }

    public Vector toTableVector() {
    //Row of the job table: "IP Address", "Port", "Use SSL", "Number of Device(s)", "Status".
        Vector v = new Vector();
        v.add(ip);
        v.add(new Integer(port));
        v.add(Boolean.valueOf(agent != null && agent.useSSL));
        v.add(new Integer(agent == null ? 0 : agent.devices.size()));
        v.add(tryTime > 0 ? "Checking" : pass ? "Connected" : "Failed");
        return v;
    }

    public String toString() {
        return ip + ":" + port;
    }
}
