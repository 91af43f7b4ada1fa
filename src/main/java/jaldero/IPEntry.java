package jaldero;

import java.util.Vector;

/**
 * One proxy (another server running this program) in the proxy list; ProxySyncThread keeps
 * isAlive in step.
 */
public class IPEntry {
    public String ip;
    public volatile boolean isAlive;

    public IPEntry(String ip) {
        this.ip = ip;
    }

    public Vector toTableVector() {
    //Row of the proxy table: "IP Address", "Status".
        Vector v = new Vector();
        v.add(ip);
        v.add(isAlive ? "Alive" : "Not Alive");
        return v;
    }

    public String toString() {
        return ip + (isAlive ? " alive" : " not alive");
    }
}
