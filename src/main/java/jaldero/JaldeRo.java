/*
 * Runs a proxy that accepts client connections on LISTEN_PORT and keeps device handler threads for
 * agents listed as ip:port lines in agent.txt, along with a proxy list kept in proxy.txt.
 * initAgent turns each list line into a ConnectJob, checkJobs blocks until every job's check
 * finishes, and each job that passed gets one DeviceHandler per device in the deviceThreads group;
 * RefreshThread re-checks jobs that have not passed every 30 seconds. allJobs and allProxys are
 * the shared state: the Swing table models rebuild their rows from them, and addNewList/removeList
 * keep the text files in step. Per-device logs under LOGPATH are served as fixed-size records by
 * getLogByte. close() stops the helper threads, the server socket and every handler thread.
 */
package jaldero;

import jalterix.Agent;
import jalterix.Device;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * The constructor calls start(), so run() becomes the accept loop as soon as an instance exists.
 */
public class JaldeRo extends Thread {
    /**
     * run() binds this port, and ClientHandler threads serve the accepted sockets.
     */
    static final int LISTEN_PORT = 58699;
    static final int SYNC_PORT = 58630;
    /**
     * Holds one <uid>.log file per device; initLogList lists it and getLogSize/getLogByte read it.
     */
    static final String LOGPATH = "proxy/log";
    NpcMain mainObj;
    //thread status
    public ThreadGroup clientThreads = new ThreadGroup("Clients");
    public ThreadGroup deviceThreads = new ThreadGroup("Devices");
    //data status
    public List allJobs = Collections.synchronizedList(new ArrayList());
    public List allProxys = Collections.synchronizedList(new ArrayList());
    public List allLogs = new ArrayList();
    //Table status
    JobTableModel jobModel;
    ProxyTableModel proxyModel;
    ServerSocket server;
    ProxySyncThread proxySync;
    RefreshThread refreshT;
    /**
     * Each line is ip:port; lines starting with // and blank lines are skipped when the file is
     * read.
     */
    final String listFile = "agent.txt";
    final String proxyFile = "proxy.txt";
    /**
     * Static, so it is shared by all instances; it stays null if the local host lookup throws.
     */
    static String ip;

    public JaldeRo(NpcMain main) {
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {}
        mainObj = main;
        // Both models must exist before refreshT starts, because refresh() calls
        // jobModel.fireTableDataChanged.
        initJobModel();
        initProxyModel();
        start();
        proxySync = new ProxySyncThread(this);
        refreshT = new RefreshThread(this);
        refreshT.start();
        initLogList();
    }

    /**
     * Unlike createDeviceThreads, a device that already has a handler (found through
     * getDeviceThread) is skipped, so repeated refreshes do not start duplicate handlers. A
     * failing DeviceHandler constructor is logged and the loop continues with the next device.
     */
    public void addDeviceThreads(ArrayList jobs) {
    //Create thread for each device that has none yet.
        Iterator i = jobs.iterator();
        while (i.hasNext()) {
            ConnectJob job = (ConnectJob) i.next();
            Agent agent = job.agent;
            Iterator j = agent.devices.iterator();
            while (j.hasNext()) {
                Device device = (Device) j.next();
                if (getDeviceThread(device) == null) {
                    try {
                        new DeviceHandler(mainObj, agent.ip, agent.port, agent.useSSL, device,
                        		deviceThreads, job, this);
                    } catch (Exception e) {
                        System.out.println("Device handle init error:" + agent.ip + ":" + device.uid);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the new job, or null when a job with the same ip and port already exists. The scan
     * and the add share one lock, so two callers cannot both add the same pair.
     */
    public ConnectJob addJob(String ip, int port) {
    //Add new job unless one with the same ip and port exists.
        boolean rc = true;
        ConnectJob rj = null;
        synchronized (allJobs) {
            Iterator i = allJobs.iterator();
            while (i.hasNext()) {
                ConnectJob job = (ConnectJob) i.next();
                if (job.ip.equals(ip) && job.port == port) {
                    rc = false;
                    break;
                }
            }
            if (rc) {
                rj = new ConnectJob(ip, port, false);
                allJobs.add(rj);
            }
        }
        return rj;
    }

    /**
     * Appends one entry at the end of the file; port -1 writes the ip alone, which is the format
     * of the proxy file. The leading "\n" starts the entry on a fresh line even when the file
     * lacks a trailing newline, and the resulting blank lines are skipped by every reader here.
     */
    public void addNewList(String ip, int port, String fileName) {
    //Add item to list file.
        try {
            // Mode "rw" creates the file if it does not exist.
            RandomAccessFile f = new RandomAccessFile(fileName, "rw");
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            PrintWriter out = new PrintWriter(bs);
            if (port == -1) {
                out.println("\n" + ip);
            }
            else {
                out.println("\n" + ip + ":" + port);
            }
            out.flush();
            long pos = f.length();
            f.seek(pos);
            f.write(bs.toByteArray());
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the ip is already listed, the entry is only marked alive and nothing is written;
     * otherwise it is added to allProxys and appended to proxyFile.
     */
    public void addProxy(String ip) {
    //Add new proxy.
        boolean rc = true;
        synchronized (allProxys) {
            Iterator i = allProxys.iterator();
            while (i.hasNext()) {
                IPEntry entry = (IPEntry) i.next();
                if (entry.ip.equals(ip)) {
                    entry.isAlive = true;
                    rc = false;
                    break;
                }
            }
        }
        if (rc) {
            allProxys.add(new IPEntry(ip));
            addNewList(ip, -1, proxyFile);
        }
    }

    public ArrayList checkJobs(List jobs) {
    //Check primary agent connect successful or not.
    //If successful, then return to add device thread.
        ArrayList oriJobs = new ArrayList(jobs);
        ArrayList workJobs = new ArrayList();
        // Polls until every job's tryTime has reached 0, so the caller blocks until all checks
        // finish. Only jobs with pass set are returned. The copy keeps the caller's list intact,
        // and an empty list returns at once. An interrupt (close() stopping the refresh thread)
        // returns no jobs and leaves the thread's interrupt flag set.
        while (oriJobs.size() > 0) {
            Iterator i = oriJobs.iterator();
            while (i.hasNext()) {
                ConnectJob job = (ConnectJob) i.next();
                if (job.tryTime == 0) {
                    i.remove();
                    if (job.pass) {
                        workJobs.add(job);
                    }
                }
                // This sleep sits inside the inner loop, so each pass waits one second per job
                // still pending: with 3 pending jobs a pass takes about 3 seconds. A job removed
                // in that pass is still counted.
                try {
                    currentThread().sleep(1000);
                } catch (InterruptedException e) {
                    currentThread().interrupt();
                    return new ArrayList();
                }
            }
        }
        return workJobs;
    }

    /**
     * Stops the sync and refresh threads first, so no new handlers are started while the existing
     * ones are being closed. Closing the server makes the accept() in run() throw, which ends that
     * loop.
     */
    public void close() {
        proxySync.close();
        //refresh thread close
        refreshT.interrupt();
        try {
            if (server != null) {   // null when run() could not open LISTEN_PORT
                server.close();
            }
        } catch (IOException e) {}
        //close device thread
        Thread[] devs = new Thread[deviceThreads.activeCount()];
        deviceThreads.enumerate(devs);
        for (int i = 0; i < devs.length; i++) {
            if (devs[i] instanceof DeviceHandler) {
                DeviceHandler dev = (DeviceHandler) devs[i];
                dev.close();
            }
        }
        //close client thread
        Thread[] clients = new Thread[clientThreads.activeCount()];
        clientThreads.enumerate(clients);
        for (int i = 0; i < clients.length; i++) {
            if (clients[i] instanceof ClientHandler) {
                ClientHandler client = (ClientHandler) clients[i];
                client.close();
            }
        }
    }

    /**
     * Does not check for existing handlers, so it suits only the startup path in initAgent, where
     * none exist yet.
     */
    public void createDeviceThreads(ArrayList jobs) {
    //Create a thread for each device of the given jobs.
        Iterator i = jobs.iterator();
        while (i.hasNext()) {
            ConnectJob job = (ConnectJob) i.next();
            Agent agent = job.agent;
            Iterator j = agent.devices.iterator();
            while (j.hasNext()) {
                Device device = (Device) j.next();
                try {
                    new DeviceHandler(mainObj, agent.ip, agent.port, agent.useSSL, device,
                    		deviceThreads, job, this);
                } catch (Exception e) {
                    System.out.println("Device handle init error:" + agent.ip + ":" + device.uid);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Matches on the agent's ip and the device uid; the agent port is not compared. Returns null
     * when no live handler in the deviceThreads snapshot matches.
     */
    public DeviceHandler getDeviceThread(Device dev) {
    //Find out device thread by given device.
        DeviceHandler rc = null;
        Thread[] devs = new Thread[deviceThreads.activeCount()];
        deviceThreads.enumerate(devs);
        for (int i = 0; i < devs.length; i++) {
            if (devs[i] instanceof DeviceHandler) {
                DeviceHandler devHandler = (DeviceHandler) devs[i];
                if (dev.getAgent().ip.equals(devHandler.device.getAgent().ip) &&
                    dev.uid == devHandler.device.uid) {
                    rc = devHandler;
                    break;
                }
            }
        }
        return rc;
    }

    public IPEntry getIPEntryByIp(String ip) {
    //Get proxy by given ip address
        IPEntry rc = null;
        synchronized (allProxys) {
            Iterator i = allProxys.iterator();
            while (i.hasNext()) {
                IPEntry entry = (IPEntry) i.next();
                if (entry.ip.equals(ip)) {
                    rc = entry;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Returns the first job with this ip, ignoring the port, or null.
     */
    public ConnectJob getJobByIp(String ip) {
    //Get Primary by given ip address 
        ConnectJob rc = null;
        synchronized (allJobs) {
            Iterator i = allJobs.iterator();
            while (i.hasNext()) {
                ConnectJob job = (ConnectJob) i.next();
                if (job.ip.equals(ip)) {
                    rc = job;
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * Record indexes are 1-based, as the offset startIndex - 1 shows. Example: a reqSize worth 3
     * records with startIndex 5 and 6 records in the file gives endIndex 7, which exceeds 6, so
     * count is 2 and the two records at offset 4 * EVTSAVESIZE are returned. A start beyond the
     * file, or a reqSize smaller than one record, yields an empty array.
     */
    public byte[] getLogByte(int uid, int startIndex, int reqSize) {
        // Caps the request at 0xfd4 bytes.
        reqSize = reqSize > 0xfd4 ? 0xfd4 : reqSize;
        int maxIndex = getLogSize(uid);
        // log records are 160 bytes each
        int endIndex = startIndex + (reqSize / DeviceHandler.EVTSAVESIZE) - 1;
        int count = 0;
        if (startIndex > maxIndex) {
            count = 0;
        }
        else if (endIndex < startIndex) {
            count = 0;
        }
        else if (endIndex > maxIndex) {
            count = maxIndex - startIndex + 1;
        }
        else {
            count = endIndex - startIndex + 1;
        }
        byte[] rc = new byte[count * DeviceHandler.EVTSAVESIZE];
        if (count > 0) {
            try {
                RandomAccessFile out = new RandomAccessFile(LOGPATH + File.separator +
                    Integer.toString(uid) + ".log", "r");
                long offset = (startIndex - 1) * DeviceHandler.EVTSAVESIZE;
                out.seek(offset);
                // Any bytes this single read does not fill stay zero in the returned array.
                out.read(rc, 0, rc.length);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rc;
    }

    /**
     * A missing file has length 0 and so 0 records; a partial trailing record is dropped by the
     * integer division.
     */
    public int getLogSize(int uid) {
        int rc = 0;
        long size = new File(LOGPATH + File.separator + Integer.toString(uid) + ".log").length();
        rc = (int) (size / DeviceHandler.EVTSAVESIZE);
        return rc;
    }

    /**
     * Reflects allLogs as last filled by initLogList, not the current contents of the log
     * directory.
     */
    public boolean hasLogUID(int uid) {
        boolean rc = false;
        Iterator i = allLogs.iterator();
        while (i.hasNext()) {
            int u = Integer.parseInt(i.next().toString());
            if (u == uid) {
                rc = true;
                break;
            }
        }
        return rc;
    }

    /**
     * Creates an empty list file if there is none, loads every entry into allJobs, then blocks in
     * checkJobs until all checks end before starting handlers for the jobs that passed.
     */
    public void initAgent() {
    //Read in primary agent list [listFile],
    //then create device threads for the connectable agents.
        try {
            if (!new File(listFile).exists()) {
                new File(listFile).createNewFile();
            }
            BufferedReader in = new BufferedReader(new FileReader(listFile));
            String s;
            while ((s = in.readLine()) != null) {
                String line = s.trim();
                if (!line.startsWith("//") && line.length() != 0) {
                    StringTokenizer token = new StringTokenizer(line, ":");
                    String ip = token.nextToken().trim();
                    // A line with no port throws NoSuchElementException, and a non-numeric port
                    // throws NumberFormatException; neither is caught here.
                    int port = Integer.parseInt(token.nextToken().trim());
                    allJobs.add(new ConnectJob(ip, port, true));
                }
            }
            in.close();
            // allJobs itself is passed; checkJobs works on a copy, so the shared list is not
            // changed.
            ArrayList workjobs = checkJobs(allJobs);
            System.out.println(workjobs);
            createDeviceThreads(workjobs);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void initJobModel() {
        jobModel = new JobTableModel(this);
        String[] col = {
            "IP Address", "Port", "Use SSL", "Number of Device(s)", "Status"
        };
        jobModel.setDataVector(allJobs, col);
    }

    /**
     * Clears first, so calling it again rescans the directory. A file named 42.log adds 42; the
     * name is cut at its first '.'.
     */
    public void initLogList() {
        allLogs.clear();
        File dir = new File(LOGPATH);
        if (dir.exists()) {
            File[] list = dir.listFiles();
            for (int i = 0; i < list.length; i++) {
                String name = list[i].getName();
                allLogs.add(new Integer(name.substring(0, name.indexOf('.'))));
            }
        }
    }

    /**
     * Only the first whitespace-separated token of each line is used as the ip; entries are added
     * without a duplicate check.
     */
    public void initProxy() {
        try {
            if (!new File(proxyFile).exists()) {
                new File(proxyFile).createNewFile();
            }
            BufferedReader in = new BufferedReader(new FileReader(proxyFile));
            String s;
            while ((s = in.readLine()) != null) {
                String line = s.trim();
                if (!line.startsWith("//") && line.length() != 0) {
                    StringTokenizer token = new StringTokenizer(line);
                    String ip = token.nextToken().trim();
                    allProxys.add(new IPEntry(ip));
                }
            }
            in.close();
            System.out.println(allProxys);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void initProxyModel() {
        proxyModel = new ProxyTableModel(this);
        String[] col = {
            "IP Address", "Status"
        };
        proxyModel.setDataVector(allProxys, col);
    }

    /**
     * Resets every given job, waits for their checks, starts handlers only for devices that lack
     * one, then rebuilds the job table.
     */
    public void refresh(List jobs) {
        Iterator i = jobs.iterator();
        while (i.hasNext()) {
            ConnectJob job = (ConnectJob) i.next();
            job.reset();
        }
        ArrayList t = checkJobs(jobs);
        addDeviceThreads(t);
        jobModel.fireTableDataChanged();
    }

    public void refresh(ConnectJob job) {
        job.reset();
        ArrayList t = new ArrayList();
        t.add(job);
        t = checkJobs(t);
        addDeviceThreads(t);
        jobModel.fireTableDataChanged();
    }

    /**
     * Resets are done under the list lock; checkJobs then waits on a copy of allJobs.
     */
    public void refreshAll() {
        synchronized (allJobs) {
            for (int i = 0; i < allJobs.size(); i++) {
                ConnectJob job = (ConnectJob) allJobs.get(i);
                job.reset();
            }
        }
        ArrayList t = checkJobs(allJobs);
        addDeviceThreads(t);
        jobModel.fireTableDataChanged();
    }

    /**
     * Handlers are interrupted rather than closed through close().
     */
    public void removeDeviceThread(ConnectJob job) {
        Agent agent = job.agent;
        if (agent == null) {    // no check of the job has reached its agent
            return;
        }
        Iterator j = agent.devices.iterator();
        while (j.hasNext()) {
            Device device = (Device) j.next();
            DeviceHandler devHandler = getDeviceThread(device);
            // Each of the agent's devices that still has a handler has it interrupted.
            if (devHandler != null) {
                devHandler.interrupt();
            }
        }
    }

    public void removeIPEntry(IPEntry entry) {
        allProxys.remove(entry);
        removeList(entry.ip, -1, proxyFile);
    }

    /**
     * Drops the job from the table data, stops its device handlers, then deletes its line from
     * listFile.
     */
    public void removeJob(ConnectJob removeJob) {
        allJobs.remove(removeJob);
        removeDeviceThread(removeJob);
        removeList(removeJob.ip, removeJob.port, listFile);
    }

    /**
     * Rewrites the whole file with only the entries that do not match, so comment lines and blank
     * lines are dropped as well. Port -1 matches on ip alone, as proxy entries have no port.
     */
    public void removeList(String ip, int port, String fileName) {
    //Remove item from list file.
        try {
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            PrintWriter cache = new PrintWriter(bs);
            String s;
            while ((s = in.readLine()) != null) {
                String line = s.trim();
                if (!line.startsWith("//") && line.length() != 0) {
                    StringTokenizer token = new StringTokenizer(line, ":");
                    String rip = token.nextToken().trim();
                    if (port == -1) {
                        if (!ip.equals(rip)) {
                            cache.println(line);
                        }
                    }
                    else {
                        int rport = Integer.parseInt(token.nextToken().trim());
                        if (!ip.equals(rip) || port != rport) {
                            cache.println(line);
                        }
                    }
                }
            }
            in.close();
            // Opening the FileOutputStream truncates the file, so it is opened only after the
            // reader is closed.
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
            // Closing the PrintWriter flushes its buffered text into bs; without it toByteArray
            // could miss the last lines.
            cache.close();
            out.write(bs.toByteArray());
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds LISTEN_PORT and starts a ClientHandler in clientThreads for each accepted socket. A
     * bind failure leaves server null and ends the thread at once.
     */
    public void run() {
        try {
            server = new ServerSocket(LISTEN_PORT);
            while (!currentThread().isInterrupted()) {
                Socket soc = server.accept();
                ClientHandler clientHandle = new ClientHandler(soc, this, clientThreads);
                clientHandle.start();
                // Allows at most one new connection per second.
                currentThread().sleep(1000);
            }
        } catch (IOException e) {
            System.out.println("Proxy Agent IO Error and Stop");
        } catch (InterruptedException e) {
            System.out.println("Proxy Agent Interrupted");
        }
    }

    /**
     * Every 30 seconds, re-checks only the jobs that have not passed and starts handlers for those
     * that now connect. An interrupt during the sleep or a check ends the thread.
     */
    static class RefreshThread extends Thread {
        /**
         * Refresh interval in milliseconds, set to 30000 by the constructor.
         */
        int time;
        private final JaldeRo jaldeRo;

        RefreshThread(JaldeRo jaldeRo) {
            this.jaldeRo = jaldeRo;
            time = 30 * 1000;
        }

        public void run() {
            try {
                while (!currentThread().isInterrupted()) {
                    currentThread().sleep(time);
                    ArrayList nJobs = new ArrayList();
                    synchronized (jaldeRo.allJobs) {
                        Iterator i = jaldeRo.allJobs.iterator();
                        while (i.hasNext()) {
                            ConnectJob job = (ConnectJob) i.next();
                            if (!job.pass) {
                                nJobs.add(job);
                            }
                        }
                    }
                    System.out.println("Refresh primary agent:" + nJobs);
                    jaldeRo.refresh(nJobs);
                }
            } catch (InterruptedException e) {}
            System.out.println("Refresh primary agent thread stop");
        }
    }

    static class ProxyTableModel extends DefaultTableModel {
        private final JaldeRo jaldeRo;

        ProxyTableModel(JaldeRo jaldeRo) {
            this.jaldeRo = jaldeRo;
        }

        /**
         * Rebuilds every row from allProxys before notifying listeners, so callers only need to
         * call this to bring the table back in step with the list.
         */
        public void fireTableDataChanged() {
            Vector data = new Vector();
            synchronized (jaldeRo.allProxys) {
                Iterator i = jaldeRo.allProxys.iterator();
                while (i.hasNext()) {
                    IPEntry ip = (IPEntry) i.next();
                    data.add(ip.toTableVector());
                }
            }
            dataVector = data;
            super.fireTableDataChanged();
        }

        /**
         * All cells are read-only; the rows change only through the shared lists.
         */
        public boolean isCellEditable(int row, int col) {
            return false;
        }

        /**
         * Rows are taken from jaldeRo.allProxys; the list passed in is not read.
         */
        public void setDataVector(List allProxy, Object col[]) {
            Vector v = new Vector();
            for (int i = 0; i < col.length; i++) {
                v.add(col[i]);
            }
            Vector data = new Vector();
            synchronized (jaldeRo.allProxys) {
                Iterator i = jaldeRo.allProxys.iterator();
                while (i.hasNext()) {
                    IPEntry ip = (IPEntry) i.next();
                    data.add(ip.toTableVector());
                }
            }

            setDataVector(data, v);
        }
    }

    static class JobTableModel extends DefaultTableModel {
        private final JaldeRo jaldeRo;

        JobTableModel(JaldeRo jaldeRo) {
            this.jaldeRo = jaldeRo;
        }

        /**
         * Same rebuild as in ProxyTableModel, using allJobs and each job's toTableVector.
         */
        public void fireTableDataChanged() {
            Vector data = new Vector();
            synchronized (jaldeRo.allJobs) {
                Iterator i = jaldeRo.allJobs.iterator();
                while (i.hasNext()) {
                    ConnectJob job = (ConnectJob) i.next();
                    data.add(job.toTableVector());
                }
            }
            dataVector = data;
            super.fireTableDataChanged();
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

        /**
         * Unlike ProxyTableModel, this builds rows from the list passed in and synchronizes on
         * that list.
         */
        public void setDataVector(List allJobs, Object col[]) {
            Vector v = new Vector();
            for (int i = 0; i < col.length; i++) {
                v.add(col[i]);
            }
            Vector data = new Vector();
            synchronized (allJobs) {
                Iterator i = allJobs.iterator();
                while (i.hasNext()) {
                    ConnectJob job = (ConnectJob) i.next();
                    data.add(job.toTableVector());
                }
            }
            setDataVector(data, v);
        }
    }
}
