/*
 * Serves remote configuration and event notification for the agent over a TCP port read from
 * configuration. It also joins a multicast group and hands that socket, with the version string,
 * to a MottagareSvr thread. Each accepted connection gets a RequestHandler on its own daemon
 * thread, which reads binary packets: bytes 0-1 must match the protocol version and bytes 2-3 hold
 * a little-endian command code. The handler answers reads itself and passes writes and deletes to
 * synchronized outer methods, which validate keys, save the configuration to "./config" and report
 * the change to the main object. Device events from deviceEventUpdate are queued on every client
 * and sent by a per-client notify thread once that client registers with command 3. initialize()
 * must return true before start(), and cleanup() closes client sockets, the multicast receiver and
 * then the server socket, setting flags so the blocked threads end quietly.
 */
package com.quadefen.Jnpc;

import jalterix.Device;
import jalterix.event.Event;
import jalterix.event.EventTime;

import com.quadefen.Jnpc.utl.ConfigHandler;
import com.quadefen.Jnpc.utl.FileConverter;
import com.quadefen.Jnpc.utl.MottagareSvr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import tool.PrintfFormat;

/**
 * The outer instance is the lock for setCreateVar, checkUpdateData, deleteKeyHandler and
 * deleteVar, so configuration changes from different clients are applied one at a time.
 */
public class ConfigUpdate extends Thread 
{
    /**
     * Every outgoing packet starts with these two values, and processRequest drops any incoming
     * packet whose bytes 0 and 1 differ from them.
     */
    int VERSION_MAJOR=0;
    int VERSION_MINOR=1;
    int IPV4=4;
    int IPV6=6;
    /**
     * IP_TYPE is the number of dot-separated parts isIpFormat expects; with IPV4 that is four
     * parts and three dots.
     */
    int IP_TYPE = IPV4;
    /**
     * Port the multicast socket binds to, also given to MottagareSvr along with the group address.
     */
    int MULTICAST_PORT=58631;
    int m_port;
    /**
     * Compared by loginNpc; both can be replaced at runtime through the setters below.
     */
    String m_adminPw="";
    String m_guestPw="";
    String m_version;
    /**
     * Closed and set to null by doNormalClose, which makes the blocked accept() in run() throw.
     */
    ServerSocket m_socket = null;
    NpcMain m_mainObj = null;
    /**
     * Device id placed at the start of outgoing event text; it is read when a notify thread sends,
     * so queued events carry whatever id was set last.
     */
    int m_nDeviceId = 0;
    /**
     * Holds one RequestHandler per live connection; run() adds entries and each handler removes
     * itself when its loop ends.
     */
    ArrayList m_clients = new ArrayList();
    MottagareSvr m_multiCast = null;
    /**
     * Group address joined in initialize; iadr holds it resolved and ladr the local host address.
     */
    String GRUPPADR = "225.0.0.1";
    InetAddress iadr;
    InetAddress ladr;

    public ConfigUpdate(NpcMain obj)
    {
        this.m_mainObj = obj;
        this.m_version = NpcMain.JNPC_VERSION;
        // Must be set before start(); as a daemon the accept thread does not keep the JVM running.
        this.setDaemon(true);
    }

    /**
     * Binds the TCP server socket, starts the multicast receiver, then loads both passwords.
     * Returns false on a bind failure or any multicast error, in which case run() must not be
     * started.
     */
    public boolean initialize()
    {
        try {
            m_port = NpcMain.cfgHandler().LoadIntKey("AGENT_CFG_UPDATE_PORT");
            // Binding here lets a port already in use be reported through the false return.
            m_socket = new ServerSocket(m_port);
        }
        catch (java.io.IOException ex) {
            NpcMain.writeLog("Configuration update socket bind error!");
            return false;
        }

        try {
            this.iadr = InetAddress.getByName(GRUPPADR);
            this.ladr = InetAddress.getLocalHost();

            java.net.MulticastSocket so = new MulticastSocket(MULTICAST_PORT);
            // Binds multicast traffic to the interface of the local host address before joining
            // the group.
            so.setInterface(InetAddress.getLocalHost());
            so.joinGroup(iadr);

            // MottagareSvr gets the joined socket, group and port, and runs on its own thread
            // after start().
            m_multiCast = new MottagareSvr(so,iadr,MULTICAST_PORT);
            m_multiCast.setVersion(m_version);
            m_multiCast.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        // A missing admin password leaves m_adminPw null, and loginNpc then refuses every root
        // login.
        m_adminPw = NpcMain.cfgHandler().getProperty(
                               "AGENT_ADMIN_PASSWORD");

        // Unlike the admin password, the guest password falls back to an empty string when the key
        // is absent.
        m_guestPw = NpcMain.cfgHandler().getProperty(
                            "AGENT_GUEST_PASSWORD", "");
        return true;
    }

    /**
     * Closes every client socket first so each handler's blocked read fails, then the multicast
     * receiver, and last the server socket so run() leaves accept().
     */
    public void cleanup()
    {

        RequestHandler obj;
        for (int i = 0; i < m_clients.size(); i++) {
            obj = (RequestHandler) m_clients.get(i);
            // Sets the handler's normal-close flag before closing its socket, so its thread
            // reports the failure as a requested close.
            obj.doNormalCloseSocket();
        }
        m_multiCast.close();
        doNormalClose();
    }

    /**
     * Entry point for device events: records the device id and appends the same events to every
     * client's queue. Only clients that registered with command 3 have a notify thread to send
     * them.
     */
    public void deviceEventUpdate(int deviceId, ArrayList events)
    {
       this.m_nDeviceId = deviceId;
       notifyClients(events);
    }

    public void setAdminPassword(String newPw)
    {
        m_adminPw = newPw;
    }

    public void setGuestPassword(String newPw)
    {
        m_guestPw = newPw;
    }

    void doNormalClose()
    {
        // Set before closing so the exception that accept() then throws in run() is reported as a
        // requested shutdown instead of being printed and logged.
        m_bNorClose = true;
        try {
            m_socket.close();
        }
        catch (IOException ex1) {
        }
        m_socket = null;
    }


    /**
     * Each evtNotify call only appends to that handler's queue under its own lock, so this returns
     * without waiting on the network.
     */
    void notifyClients(ArrayList evts)
    {
        RequestHandler request;
        for (int i = 0; i < m_clients.size(); i++)
        {
            request = (RequestHandler)m_clients.get(i);
            request.evtNotify(evts);
        }

    }

    /**
     * Serves one client connection: processRequest reads packets and dispatches them, answering on
     * the same socket. Login state, user type and the pending event queue are kept per connection.
     */
    class RequestHandler implements Runnable
    {
        Socket socket;
        InputStream input;
        OutputStream output;
        /**
         * m_userType stays -1 until a login succeeds, and commands 8, 12 and 13 run only when it
         * is ROOT.
         */
        int GUEST = 0;
        int ROOT = 1;
        /**
         * Started by eventRegistry and interrupted by terminate.
         */
        Thread m_notifyThrd = null;
        int m_loginCount = 0;
        /**
         * The third failed login on one connection makes loginNpc return -1, which closes the
         * connection.
         */
        int MAX_LOGIN_COUNT = 3;
        int m_userType = -1;
        /**
         * Size of the read buffer, so one read sees at most 1024 bytes and each read is handled as
         * one packet; also the reply buffer size in getControllerData.
         */
        int MAX_RCV = 1024;
        boolean m_bLogined = false;
        String m_strIP;
        /**
         * m_bnotify gates sendEventNotify and is set by eventRegistry and getNpcConfig; m_flag
         * tells the notify thread the queue has entries.
         */
        boolean m_bnotify = false;
        boolean m_flag = false;
        /**
         * Set by doNormalCloseSocket so run() treats the resulting IOException as a normal close.
         */
        boolean m_bNorClose = false;

        /**
         * Events waiting to be sent; appended by evtNotify and trimmed from the front by
         * removeNotify, both synchronized on this handler.
         */
        ArrayList m_evtQueue = new ArrayList();

        RequestHandler(Socket socket) throws Exception {
            this.socket = socket;
            input  = socket.getInputStream();
            output = socket.getOutputStream();
        }

        /**
         * Called from the outer notifyClients on the event source's thread; m_flag lets the notify
         * thread see the work on its next poll.
         */
        synchronized void evtNotify(ArrayList evts)
        {
             this.m_evtQueue.addAll(evts);
             m_flag = true;
        }

        boolean isNotified()
        {
             return m_flag;
        }

        /**
         * Removes only the first len entries, the ones just sent, so events appended meanwhile
         * stay queued. Example: 3 sent while 2 more arrived leaves 2 queued and m_flag true.
         */
        synchronized void removeNotify(int len)
        {
             for (int i = 0; i < len; i++)
             {
                this.m_evtQueue.remove(0);
             }
             this.m_flag = !this.m_evtQueue.isEmpty();
        }

        /**
         * Polls the owning handler's queue every 100 ms and writes each pending event to the
         * client, until terminate interrupts it.
         */
        class NotifyHandler implements Runnable
        {
           public boolean exit = false;
           ArrayList m_events = new ArrayList();
           public void run()
           {
                int i;
                try {
                    while (!Thread.currentThread().isInterrupted())
                    {
                       if (isNotified()){
                          // The size is captured before sending so the later removeNotify(len)
                          // removes exactly the events sent in this pass.
                          int len = m_evtQueue.size();
                          Event evt;
                          for (i = 0; i < len; i++)
                          {
                              evt = (Event)m_evtQueue.get(i);
                              sendEventNotify(evt);
                          }
                          removeNotify(len);
                       }
                       // An interrupt during this sleep throws InterruptedException and ends
                       // run(); an interrupt at any other point sets the flag the loop condition
                       // checks.
                       Thread.sleep(100);
                    }
                }
                catch (InterruptedException ex) {
                    ;
                }
           }

           /**
            * Builds the text "deviceId,year-MM-DD-hh:mm:ss,eventString" and sends it with command
            * 4 at bytes 2-3, the text length at bytes 12-13 and the text from byte 16.
            */
           void sendEventNotify(Event evt)
           {
               if(!m_bnotify)
                   return;

               EventTime time = evt.evtTime;
               String strTime = time.year + "-";
               // Each field after the year is zero-padded to two digits, so month 7 becomes "07".
               strTime += new PrintfFormat("%02d").sprintf(time.month) + "-";
               strTime += new PrintfFormat("%02d").sprintf(time.day) + "-";
               strTime += new PrintfFormat("%02d").sprintf(time.hour) + ":";
               strTime += new PrintfFormat("%02d").sprintf(time.minute) + ":";
               strTime += new PrintfFormat("%02d").sprintf(time.second);

               String strEvt = Integer.toString(m_nDeviceId);
               strEvt += "," + strTime + "," + evt.evtString; //event string
               int len = strEvt.length();

               // Example: a 30-character text gives a 46-byte packet whose bytes 12-13 hold 30 and
               // 0.
               byte[] send = new byte[16 + len];
               Arrays.fill(send,(byte)0);

               send[0] = (byte)VERSION_MAJOR;
               send[1] = (byte)VERSION_MINOR;
               // writeInt2Byte is little-endian: value 4 in 2 bytes puts 4 at send[2] and 0 at
               // send[3].
               writeInt2Byte(send,4,2,2);
               writeInt2Byte(send,len,12,2);
               System.arraycopy(strEvt.getBytes(),0,send,16,len);

               try {
                   output.write(send);
                   output.flush();
               } catch (IOException ex) {
                   // A failed write is only printed; the events are still removed from the queue
                   // afterwards.
                   ex.printStackTrace();
               }
           }
        };

        /**
         * Handles command 3: enables event delivery, acknowledges with an 8-byte packet carrying
         * command 3, then starts the notify thread as a daemon. Returns -1 if the acknowledgment
         * can't be written, which closes the connection.
         */
        int eventRegistry()
        {
            m_bnotify = true;
            byte[] send = new byte[8];
            Arrays.fill(send,(byte)0);

            send[0] = (byte)VERSION_MAJOR;
            send[1] = (byte)VERSION_MINOR;
            writeInt2Byte(send,3,2,2);
            try {
                output.write(send);
                output.flush();
            } catch (Exception ex) {
                return -1;
            }

            NotifyHandler notify = new NotifyHandler();
            m_notifyThrd = new Thread(notify);
            m_notifyThrd.setDaemon(true);
            m_notifyThrd.start();
            return 1;
        }

        /**
         * Handles command 12 (root only): bytes 4-7 index MOD and bytes 8-9 give the new state, 0
         * to stop and 1 to start through the main object's setServiceStatus. Any other state, an
         * index outside MOD or a false result puts 65535 in bytes 4-5 of the reply.
         */
        int setModStatus(byte[] data)
        {
            byte[] send = new byte[1024];

            Arrays.fill(send,(byte)0);

            send[0] = (byte)VERSION_MAJOR;
            send[1] = (byte)VERSION_MINOR;
            writeInt2Byte(send,12,2,2);

            int modCode = byte2Int(data,4,4);
            int status = byte2Int(data,8,2);
            boolean result = false;

            if (modCode < 0 || modCode >= MOD.length)
                result = false;
            else if (status == 0)
                result = m_mainObj.setServiceStatus(MOD[modCode],false);
            else if (status == 1)
                result = m_mainObj.setServiceStatus(MOD[modCode],true);

            if (!result)
            {
                writeInt2Byte(send,65535,4,2);
            }

            try {
                // Only the 8-byte header of the 1024-byte buffer is sent.
                output.write(send,0,8);
                output.flush();
            } catch (Exception ex) {
                return -1;
            }

            return 1;
        }

        /**
         * Handles command 6: maps the module code in bytes 4-7 to a display name and replies with
         * command 6, the name length at bytes 8-9 and the name from byte 12. A code matching no
         * case gives an empty name and a 12-byte reply.
         */
        int getSupportModName(byte[] data)
        {
            int code = byte2Int(data,4,4);
            String ModName = "";
            switch (code)
            {
                case ConfigHandler.NPC:
                     ModName = "NPC Setting";
                     break;
                case ConfigHandler.LOG:
                     ModName = "Jnpc Log";
                     break;
                case ConfigHandler.SNMP:
                     ModName = "SNMP trap";
                     break;
                case ConfigHandler.EMAIL:
                     ModName = "Email";
                     break;
                case ConfigHandler.BROADCAST:
                     ModName = "Broadcast";
                     break;
                case ConfigHandler.FAX:
                     ModName = "Fax";
                     break;
                case ConfigHandler.PAGER:
                     ModName = "Pager";
                     break;
                case ConfigHandler.ICQ:
                     ModName = "ICQ";
                     break;
                case ConfigHandler.MSN:
                     ModName = "MSN";
                     break;
            }

            byte[] send = new byte[12 + ModName.length()];

            Arrays.fill(send,(byte)0);

            send[0] = (byte)VERSION_MAJOR;
            send[1] = (byte)VERSION_MINOR;
            writeInt2Byte(send,6,2,2);
            writeInt2Byte(send,ModName.length(),8,2);
            System.arraycopy(ModName.getBytes(),0,send,12,ModName.length());
            try {
                output.write(send);
                output.flush();
            } catch (IOException ex2) {
                return -1;
            }

            return 1;
        }

        /**
         * Handles command 7: the key length is at bytes 8-9 and the key text from byte 12; the
         * reply carries command 7, the value length at bytes 8-9 and the value from byte 12. A
         * missing key yields an empty value.
         */
        int getModVar(byte[] data)
        {
            int modCode = byte2Int(data,4,4);
            int varNameLen = byte2Int(data,8,2);
            byte[] key;
            String strKey = "";
            if (varNameLen > 0)
            {
                 key = new byte[varNameLen];
                 System.arraycopy(data,12,key,0,varNameLen);
                 strKey = new String(key);
            }

            String strValue = NpcMain.cfgHandler().getProperty(strKey,"");
            // For any user but ROOT the admin password key is answered with an empty value;
            // compareTo == 0 is an exact, case-sensitive match.
            if (m_userType != ROOT && strKey.compareTo("AGENT_ADMIN_PASSWORD") == 0)
                strValue = "";
            byte[] send = new byte[12 + strValue.length()];

            Arrays.fill(send,(byte)0);

            send[0] = (byte)VERSION_MAJOR;
            send[1] = (byte)VERSION_MINOR;
            writeInt2Byte(send,7,2,2);
            writeInt2Byte(send,strValue.length(),8,2);
            System.arraycopy(strValue.getBytes(),0,send,12,strValue.length());
            try {
                output.write(send);
                output.flush();
            } catch (Exception ex2) {
                return -1;
            }

            return 1;
        }

        /**
         * Handles command 11: echoes the module code from bytes 4-7 into bytes 8-11 and puts the
         * state in bytes 12-13: 1 if the configuration reports the module enabled, 0 if not, 2 for
         * a code of zero or below, where IsEnabled is not asked. Only 14 bytes are sent.
         */
        int getModStatus(byte[] data)
        {
            byte[] send = new byte[1024];

            Arrays.fill(send,(byte)0);

            send[0] = (byte)VERSION_MAJOR;
            send[1] = (byte)VERSION_MINOR;
            writeInt2Byte(send,11,2,2);
            System.arraycopy(data,4,send,8,4);

            int modCode = byte2Int(data,4,4);
            int status = 2;
            if(modCode>0)
            {
                 if(NpcMain.cfgHandler().IsEnabled(modCode))
                       status = 1;
                 else
                       status = 0;
            }

            writeInt2Byte(send,status,12,2);

            try {
                output.write(send,0,14);
                output.flush();
            } catch (Exception ex) {
                return -1;
            }

            return 1;
        }

        /**
         * Handles command 10: stores a copy of the configuration as properties text, converts it
         * with FileConverter and sends the result with command 10, its byte length at bytes 8-9
         * and the data from byte 10. It also turns on m_bnotify.
         */
        int getNpcConfig()
        {
            m_bnotify = true;
            int length;
            FileConverter convert = new FileConverter();

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try {
                // The admin password is removed from the clone, not the live configuration, so
                // stored settings are unchanged for other clients.
                Properties cfg = (Properties) NpcMain.cfgHandler().clone();
                if (m_userType != ROOT)
                    cfg.remove("AGENT_ADMIN_PASSWORD");
                cfg.store(bo,null);
                convert.ReadInputStream(new ByteArrayInputStream(bo.toString()
                                                                 .getBytes()));
                bo.close();
            } catch (Exception ex1) {
                return -1;
            }

            // The length is taken from the encoded bytes, which is what gets copied into the
            // packet.
            length = convert.getBinString().getBytes().length;
            byte[] send = new byte[10 + length];

            Arrays.fill(send,(byte)0);

            send[0] = (byte)VERSION_MAJOR;
            send[1] = (byte)VERSION_MINOR;
            writeInt2Byte(send,10,2,2);
            writeInt2Byte(send,length,8,2);
            System.arraycopy(convert.getBinString().getBytes(), 0, send,10,length);

            try {
                output.write(send);
                output.flush();
            } catch (Exception ex2) {
                return -1;
            }

            return 1;
        }

        /**
         * Handles command 9: puts the controller count at bytes 8-9, then for each device three
         * entries, each a 2-byte length followed by text: model name, controller name and decimal
         * uid. Null names are sent as "N/A".
         */
        int getControllerData(byte[] data)
        {
            ArrayList deviceList = m_mainObj.getControllers();
            int size = deviceList.size();
            int offset = 10;
            byte[] send = new byte[MAX_RCV];
            Arrays.fill(send,(byte)0);

            send[0] = (byte)VERSION_MAJOR;
            send[1] = (byte)VERSION_MINOR;
            writeInt2Byte(send,9,2,2);
            // Example: one device with model "X", name "Y" and uid 7 ends with offset 10+3+3+3 =
            // 19, so 19 bytes are written.
            writeInt2Byte(send,size,8,2);

            for (int i = 0; i < size; i++)
            {
                Device device = (Device)deviceList.get(i);

                String model = device.getModelName();
                String name = device.getControllerName();
                if (model == null)
                     model = "N/A";
                if (name == null)
                     name = "N/A";
                // The uid goes out as decimal text, so uid 7 becomes "7" with length 1.
                String id = Integer.toString(device.uid);

                writeInt2Byte(send,model.length(),offset,2);
                offset +=2;
                System.arraycopy(model.getBytes(),0,send,offset,model.length());
                offset+=model.length();

                writeInt2Byte(send,name.length(),offset,2);
                offset +=2;
                System.arraycopy(name.getBytes(),0,send,offset,name.length());
                offset+=name.length();

                writeInt2Byte(send,id.length(),offset,2);
                offset +=2;
                System.arraycopy(id.getBytes(),0,send,offset,id.length());
                offset+=id.length();
            }

            try {
                // All entries must fit in the MAX_RCV buffer; only bytes up to offset are sent.
                output.write(send,0,offset);
                output.flush();
            } catch (Exception ex) {
                return -1;
            }

            return 1;
        }

        /**
         * Handles command 5: from byte 8 writes a 4-byte code for each module index below
         * OFFICAL_MODULE_COUNT that the configuration reports enabled. Example: with modules 0 and
         * 2 enabled the reply is 16 bytes, 0 at bytes 8-11 and 2 at bytes 12-15.
         */
        int getSupportMod()
        {
            int bp = 8;
            byte[] send = new byte[1024];
            Arrays.fill(send,(byte)0);

            send[0] = (byte)VERSION_MAJOR;
            send[1] = (byte)VERSION_MINOR;
            writeInt2Byte(send,5,2,2);

            for (int i = 0; i < ConfigHandler.OFFICAL_MODULE_COUNT; i ++)
            {
                if(NpcMain.cfgHandler().IsEnabled(i))
                {
                    writeInt2Byte(send,i,bp,4);
                    bp+=4;
                }
            }

            try {
                output.write(send,0,bp);
                output.flush();
            } catch (Exception ex) {
                return -1;
            }

            return 1;
        }

        /**
         * Handles command 1: the user name length is at bytes 4-5, the password length at bytes
         * 8-9, the name starts at byte 12 and the password right after it. Only "root" with the
         * admin password or "guest" with the guest password succeed; the reply carries command 1,
         * the version length at bytes 8-9 and the version text from byte 10.
         */
        int loginNpc(byte[] data)
        {
            int usrNameLen = byte2Int(data,4,2);
            int psCodeLen = byte2Int(data,8,2);
            byte[] userName = null;
            byte[] passwd = null;
            String name = "";
            String password = "";

            if (usrNameLen > 0) {
                userName = new byte[usrNameLen];
                System.arraycopy(data,12,userName,0,usrNameLen);
                name = new String(userName);
            }

            if (psCodeLen > 0) {
                passwd = new byte[psCodeLen];
                // Example: name "guest" (5 bytes) places the password from byte 17.
                System.arraycopy(data,12+usrNameLen,passwd,0,psCodeLen);
                password = new String(passwd);
            }

            int verLen = NpcMain.JNPC_VERSION.length();
            byte[] send = new byte[10 + verLen];
            Arrays.fill(send,(byte)0);

            send[0] = (byte)VERSION_MAJOR;
            send[1] = (byte)VERSION_MINOR;
            writeInt2Byte(send,1,2,2);
            writeInt2Byte(send,verLen,8,2);
            System.arraycopy(NpcMain.JNPC_VERSION.getBytes(),0,send,10,verLen);

            try {
                // The null check keeps compareTo from running against an absent admin password.
                if (name.compareTo("root") == 0 && m_adminPw != null &&
                    password.compareTo(m_adminPw) == 0) {
                    m_userType = ROOT;
                    // m_bLogined lets later commands past the login check in processRequest.
                    m_bLogined = true;
                    output.write(send);
                    output.flush();
                }
                else if (name.compareTo("guest") == 0 &&
                         password.compareTo(m_guestPw) == 0) {
                    m_userType = GUEST;
                    m_bLogined = true;
                    output.write(send);
                    output.flush();
                }
                else {
                    // Failure marker in bytes 4-5; the version text is still sent.
                    writeInt2Byte(send,65535,4,2);
                    output.write(send);
                    output.flush();
                    m_loginCount++;
                    // The count is never reset on this connection, so the third failure in total
                    // ends it.
                    if (m_loginCount == MAX_LOGIN_COUNT)
                         return -1;
                    return 1;
                }
            } catch (Exception ex1) {
                ex1.printStackTrace();
                return -1;
            }

            return 1;
        }

        /**
         * Handles command 2: clears the login state and sends an 8-byte command 2 reply;
         * processRequest then sets result to -1 so the connection closes.
         */
        void logout()
        {
            byte[] send = new byte[8];
            Arrays.fill(send,(byte)0);

            send[0] = (byte)VERSION_MAJOR;
            send[1] = (byte)VERSION_MINOR;
            writeInt2Byte(send,2,2,2);
            m_bLogined = false;

            try {
                output.write(send);
                output.flush();
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }

        /**
         * Ends the connection: interrupts the notify thread if one was started, then closes
         * output, input and socket, ignoring close errors.
         */
        void terminate()
        {
            try {
                System.out.println("Client thread terminated");
                if (m_notifyThrd != null)
                    m_notifyThrd.interrupt();
                output.close();
                input.close();
                socket.close();
            } catch (IOException ex) {
            }
        }

        /**
         * Flag first, then close, so the failure this causes in processRequest is seen as
         * requested.
         */
        void doNormalCloseSocket()
        {
            m_bNorClose = true;
            try {
                socket.close();
            }
            catch (IOException ex1) {
            }
        }

        /**
         * Reads packets until end of stream, a read error or a handler result of -1, then removes
         * this handler from the client list. Each packet is checked for the version bytes, for
         * login and, for commands 8, 12 and 13, for the ROOT user; failing packets are dropped
         * without a reply.
         */
        private void processRequest() throws IOException
        {
            byte[] data = new byte[MAX_RCV];
            int nSize;

            // Kept for the log message about packets with the wrong version.
            m_strIP = socket.getInetAddress().getHostAddress();
            // Kept across iterations; an unknown command leaves the previous value, which can't be
            // -1 since that would have ended the loop, so unknown commands are ignored.
            int result = 0;

            while (true)
            {
                // Clearing makes bytes past nSize read as zero, so a short packet yields zero
                // lengths and codes.
                Arrays.fill(data,(byte)0);
                try {
                    nSize = input.read(data);
                } catch (IOException ex) {
                    terminate();
                    break;
                }

                // A negative count means the peer closed the stream.
                if (nSize < 0)
                {
                    terminate();
                    break;
                }
                // A zero-length read just goes back to reading.
                if (nSize <= 0)
                     continue;

                /* If package version not match, drop this package */
                if ((data[0] != VERSION_MAJOR) || (data[1] != VERSION_MINOR))
                {
                    // Mismatched packets are logged and dropped; the connection stays open.
                    NpcMain.writeLog("Invalid package received from IP " +
                                       m_strIP +", wrong version: "+
                                       "major " + VERSION_MAJOR + " "+
                                       "minor " +VERSION_MINOR);
                    continue;
                }

                // Bytes 2-3 little-endian: 0x0C followed by 0x00 gives command 12.
                int cmd = byte2Int(data,2,2);

                // Before login only command 1 is processed; everything else is dropped silently.
                if (cmd != 1 && m_bLogined == false)
                    continue;
                /* A guest may read, but not change */
                if ((cmd == 8 || cmd == 12 || cmd == 13) && m_userType != ROOT)
                    continue;

                switch (cmd)
                {
                    case 1:
                        result = loginNpc(data);
                        break;
                    case 2:
                        result = -1;
                        logout();
                        break;
                    case 3:
                        result = eventRegistry();
                        break;
                    case 5:
                        result = getSupportMod();
                        break;
                    case 6:
                        result = getSupportModName(data);
                        break;
                    case 7:
                        result = getModVar(data);
                        break;
                    case 8:
                        // Writes and deletes go through the outer synchronized methods, which
                        // reply on this handler's output stream.
                        result = setCreateVar(this, data);
                        break;
                    case 9:
                        result = getControllerData(data);
                        break;
                    case 10:
                        result = getNpcConfig();
                        break;
                    case 11:
                        result = getModStatus(data);
                        break;
                    case 12:
                        result = setModStatus(data);
                        break;
                    case 13:
                        result = deleteVar(this, data);
                        break;
                }

                // -1 comes from a failed write, logout, the third failed login or a delete with an
                // empty key.
                if (result==-1)
                {
                    terminate();
                    break;
                }
            }
            m_clients.remove(this);
        }

        /**
         * Runs processRequest on the handler's thread. An IOException after doNormalCloseSocket is
         * reported as a normal close and returns; any other is printed and the handler removed
         * from the client list.
         */
        public void run() {
            try {
                processRequest();
            } catch (IOException e) {
                if (m_bNorClose)
                {
                    System.out.println("ConfigUpdate."+
                                   "RequestHandler: Normal close socket");
                    return;
                }

                System.out.println(e);
                m_clients.remove(this);
            }
        }

        /**
         * Copies the stream to os in 1024-byte chunks until read returns -1, flushing after each
         * chunk.
         */
        private void sendBytes(FileInputStream fis,
                               OutputStream os) throws Exception
        {
            byte[] buffer = new byte[1024];
            int bytes = 0;

            // 複製檔案到輸出流
            while ((bytes = fis.read(buffer)) != -1)
            {
                os.write(buffer, 0, bytes);
                os.flush();
            }
        }

    }

    /**
     * Set by doNormalClose so run() knows the exception from accept() follows cleanup().
     */
    boolean m_bNorClose = false;
    /**
     * Accepts connections until interrupted or until accept() throws once doNormalClose closes the
     * socket. A handler that fails to build is printed and skipped.
     */
    public void run()
    {
        try {
            while(!Thread.currentThread().isInterrupted())
            {
                     // Blocks until a client connects.
                     Socket socket = m_socket.accept();
                     System.out.println("New connection " +
                                        "accepted " +
                                        socket.getInetAddress() +
                                        ":" +
                                        socket.getPort());

                     try {
                         RequestHandler request = new RequestHandler(socket);
                         // Added before its thread starts, so notifyClients reaches the new client
                         // at once.
                         m_clients.add(request);
                         Thread thread = new Thread(request);
                         thread.setDaemon(true);
                         thread.start();
                     }
                     catch (Exception exception) {
                         System.out.println(exception);
                     }

                     // Waits 100 ms after each accepted connection before accepting the next.
                     sleep(100);
            }
        }
        catch (Exception ex)
        {
            if (m_bNorClose)
            {
                System.out.println("ConfigUpdate: " +
                                   "Received cleanup() request, "+
                                   "close IO");
                return;
            }
            ex.printStackTrace();
            NpcMain.writeLog(ex.toString());
        }
    }

    /**
     * Reads len bytes from begin as a little-endian number, lowest byte first, each byte taken
     * unsigned. Example: bytes 0x34, 0x12 give 0x1234 = 4660. With len 4 and a top byte of 0x80 or
     * more the result is negative.
     */
    int byte2Int(byte[] data,int begin,int len)
    {
        int result = 0;
        int offset = 0;
        for (int i = begin; i < begin+len; i++)
        {
            result+=(data[i]&0x000000ff)<<(offset*8);
            offset++;
        }

        return result;
    }

    /**
     * Stores the low len bytes of value at begin, lowest byte first; higher bytes are dropped.
     * Example: 65535 with len 2 writes 0xFF, 0xFF, and 70000 with len 2 stores 4464.
     */
    void writeInt2Byte(byte[] data,int value,int begin,int len)
    {
        int offset = 0;

        for (int i = begin; i < begin+len; i++)
        {
            data[i] = (byte)((value >> (offset*8)) & 0x000000ff);
            offset++;
        }
    }

    /**
     * Key and value to store, filled by checkUpdateData (the key possibly redirected to a lower
     * recipient slot) and read by setCreateVar after it returns, under the same lock.
     */
    String m_strCfgKey;
    String m_strCfgValue;
    /**
     * Indexed by the module code in setModStatus to pick the service name handed to
     * setServiceStatus.
     */
    static String[] MOD = {
                            "AGENT",
                            "LOG",
                            "SNMP",
                            "EMAIL",
                            "BROADCAST",
                            "FAX",
                            "PAGER",
                            "ICQ",
                            "MSN"
    };

    /**
     * Keys whose value, or for recipient keys the part before the last comma, must pass
     * isIpFormat.
     */
    String[] IP_FILTER = {
                          "AGENT_ADDR",
                          "SNMP_RECIPIENT",
                          "SNMP_LOCAL_HOST",
                          "EMAIL_SMTP_SERVER",
                          "BROADCAST_RECIPIENT",
                          "LOG_SMTP"
    };

    /**
     * Keys whose checked value must parse as an int of zero or more.
     */
    String[] INT_FILTER = {
                          "AGENT_PORT",
                          "AGENT_CFG_UPDATE_PORT",
                          "MSN_SEVERITY",
                          "ICQ_NUMBER",
                          "ICQ_RECIPIENT",
                          "LOG_SEND_PERIOD"
    };

    /**
     * Keys whose value must pass isEmailFormat.
     */
    String[] MAIL_FILTER = {
                          "EMAIL_SENDER_MAIL_BOX",
                          "LOG_SENDER_MAIL_BOX",
                          "LOG_RECEIVER"
    };

    /**
     * Validates a key and value and, if they pass, stores them and writes the configuration to
     * "./config". Returns 0 on success, -1 for a bad key or value, and -2 when an AGENT_ADDRn
     * value already appears under another AGENT_ADDR index. The text before the first underscore
     * is taken as the service name.
     */
    synchronized int checkUpdateData(String key,
                                                  String value)
    {
         int nPos = key.indexOf("_");
         boolean bTypeChecked = false;

         // A key without an underscore is rejected.
         if (nPos == -1)
             return -1;

         String strService = key.substring(0,nPos);
         String strVariable = key.substring(nPos+1);

         // Set before checking; the recipient step below may replace the key with a lower slot.
         m_strCfgKey = key;
         m_strCfgValue = value;

         String strCheck = value;
         String strFind  = key;

         // Any SERVICE_ENABLED key only accepts "Enable" or "Disable".
         if (key.compareTo(strService + "_ENABLED") ==0)
         {
                if ((value.compareTo("Enable")!=0) &&
                    (value.compareTo("Disable")!=0))
                    return -1;
         }
         else if (key.compareTo(strService + "_SEVERITY") ==0)
         {
                // Any SERVICE_SEVERITY key must be an integer from 1 to 3.
                try {
                     int sevValue = Integer.parseInt(value);
                     if ((sevValue < 1) || (sevValue > 3))
                         return -1;
                } catch (NumberFormatException ex) {
                     return -1;
                }
         }
         else if (strVariable.regionMatches(0, "RECIPIENT", 0, 9))
         {
                // Recipient values are "target,severity"; only the part before the last comma is
                // type-checked, against the filter name without the number. Example:
                // SNMP_RECIPIENT2 with "A,2" checks "A" against SNMP_RECIPIENT.
                int idx = value.lastIndexOf(",");
                if (idx == -1)
                    return -1;
                strFind = strService + "_" +
                          strVariable.substring(0,9);
                strCheck = value.substring(0,idx);
         }
         else if (strService.compareTo("AGENT") == 0)
                strFind = key.replaceAll("[0-9]+$", "");   // AGENT_ADDRn, AGENT_PORTn

         for (int i =0 ; i < this.IP_FILTER.length ; i++)
         {
              if (strFind.compareTo(IP_FILTER[i]) !=0)
                   continue;

              if (isIpFormat(strCheck)==false)
                   return -1;
              else
              {
                   bTypeChecked = true;
                   break;
              }
        }

        // A key that matches none of the filters is stored without a type check.
        if (!bTypeChecked)
        {
              for (int i =0 ; i < this.INT_FILTER.length ; i++)
              {
                   if (strFind.compareTo(INT_FILTER[i]) !=0)
                        continue;

                   try {
                        int nValue = Integer.parseInt(strCheck);
                        if (nValue < 0)
                            return -1;
                   } catch (NumberFormatException ex) {
                        return -1;
                   }

                   bTypeChecked = true;
                   break;
             }
        }

        if (!bTypeChecked)
        {
              for (int i =0 ; i < this.MAIL_FILTER.length ; i++)
              {
                   if (strFind.compareTo(MAIL_FILTER[i]) !=0)
                        continue;

                   if (isEmailFormat(strCheck)==false)
                        return -1;
                   else
                        bTypeChecked = true;
             }
        }

        // A numbered recipient is stored in the first unused slot at or below its number: with
        // SNMP_RECIPIENT1 unset, SNMP_RECIPIENT3 is saved as SNMP_RECIPIENT1. A recipient key with
        // no number fails to parse and returns -1.
        if ( strVariable.regionMatches(0, "RECIPIENT", 0, 9) &&
                key.length() > 9)
        {
               int listIndex;
               try {
                    listIndex = Integer.parseInt(strVariable.substring(9));
               } catch (NumberFormatException ex) {
                    NpcMain.writeLog("Recipient number error");
                    return -1;
               }

               for (int i = 1; i <= listIndex; i++)
               {
                    String findKey = strService +
                                                   "_RECIPIENT" +
                                                   i;
                    String object =
                                NpcMain.cfgHandler().getProperty(findKey);
                    // The first missing slot wins; if every slot up to the number exists the key
                    // is kept.
                    if (object == null)
                    {
                            m_strCfgKey = findKey;
                            m_strCfgValue = value;
                            break;
                    }
                }
        }

        String keyValue;

        // Walks AGENT_ADDR1, AGENT_ADDR2, ... until one is missing; the same value under the same
        // key is allowed, under another key it returns -2 before anything is stored.
        if (key.startsWith("AGENT_ADDR"))
        {
               for (int i = 1 ; ; i++)
               {
                    keyValue = "AGENT_ADDR" + i;
                    String str =
                        NpcMain.cfgHandler().getProperty(keyValue);
                    if (str == null)
                         break;
                    if (str.compareTo(value)==0)
                    {
                         if (key.compareTo(keyValue)==0)
                             continue;
                         else
                             return -2;
                    }
               }
        }

        // Saved under m_strCfgKey, which may be the redirected recipient slot rather than the
        // requested key.
        NpcMain.cfgHandler().setProperty(m_strCfgKey, m_strCfgValue);
        NpcMain.cfgHandler().write2BinFile("./config");
        System.out.println("Add/Set variable: " + m_strCfgKey +
                               ", value: " +  m_strCfgValue);

        return 0;
    }

    /**
     * Accepts only ASCII letters, digits, '.', '_', '-' and exactly one '@'. Example: "a.b@c"
     * passes, "a@b@c" fails on the count and "a b@c" on the space.
     */
    boolean isEmailFormat(String str)
    {
         int pos = str.indexOf("@");

         if (pos == -1)
             return false;

         int count = 0;
         for (int i = 0 ; i< str.length() ; i++)
         {
               // Each char is narrowed to a byte, so only its low 8 bits are compared.
               byte b = (byte)str.charAt(i);
               if ((b >= 0x41 && b <= 0x5a) ||
                   (b >= 0x61 && b <= 0x7a) ||
                   (b >= 0x30 && b <= 0x39) ||
                   b == 0x2e || b == 0x5f || // . and _
                   b == 0x2d)  //-
                     continue;
               else if (b == 0x40)
               { //@
                     count++;
                     continue;
               }
               else
                     return false;

         }
         if (count != 1)
               return false;

         return true;
    }

    /**
     * Requires exactly IP_TYPE-1 dots and IP_TYPE parts, each a decimal integer from 0 to 255. An
     * empty part, as in "1..2.3", fails parseInt and returns false.
     */
    boolean isIpFormat(String str)
    {
         int i;

         //check ip format is valid?
         String data = new String(str);

         int nDotCount = 0;
         for (i = 0; i< str.length();i++)
         {
              if (str.charAt(i) == '.')
                  nDotCount++;
         }

         if (nDotCount != (IP_TYPE-1))
              return false;

         int pos;

         for (i=1; i<=IP_TYPE; i++)
         {
              pos = data.indexOf(".");

              // The last part runs to the end of the string, since no dot follows it.
              if (i==IP_TYPE)
                   pos = data.length();
              else
              {
                    if (pos == -1)
                        return false;
              }

              try {
                   int ipValue = Integer.parseInt(
                                                  data.substring(0,pos));
                   if (ipValue < 0 || ipValue > 255)
                        return false;
                   // On the last part pos equals the length, so substring(pos+1) throws; the catch
                   // ends the loop after that part passed its range check, and the method returns
                   // true.
                   data = data.substring(pos+1);
               } catch (NumberFormatException ex) {
                   return false;
               } catch (IndexOutOfBoundsException ex1) {
                   break;
               }
        }

        return true;
    }

    /**
     * Removes a configuration key and saves to "./config". A numbered RECIPIENT or AGENT_ADDR key
     * is removed from its list and the later entries move down by one so the numbering keeps no
     * gaps.
     */
    synchronized void deleteKeyHandler(String key)
    {
            int nPos = key.indexOf("_");
            boolean flag = false;

            // Without an underscore there is no service to check, so the key is removed as is.
            if (nPos==-1)
            {
                final Object object = NpcMain.cfgHandler().remove(key);
                 if (object == null) {
                     NpcMain.writeLog("Not find delete variable: " + key);
                     return;
                 }
                 else
                 {
                      System.out.println("Delete variable: " + key);
                      NpcMain.cfgHandler().write2BinFile("./config");
                      return;
                 }
            }

            String strService = key.substring(0,nPos);
            String strVariable = key.substring(nPos+1);
            int i;

            // Other keys must belong to AGENT or a service in NpcMain.SERVICE_NAME, or nothing
            // happens.
            if (!key.startsWith("AGENT_"))
            {
                for (i = 0 ; i< NpcMain.SERVICE_NAME.length
                                   ; i++)
                {
                     if ((NpcMain.SERVICE_NAME[i].compareTo(strService)==0))
                         {flag = true; break;}
                }
            }
            else
                flag = true;

            if (!flag)
                return;


            int listIndex;
            String value;
            int idx;

            // listIndex is the number after the prefix and strFind the prefix itself; a missing or
            // non-numeric number logs and aborts.
            if ( strVariable.regionMatches(0, "RECIPIENT", 0, 9) ||
               key.regionMatches(0, "AGENT_ADDR", 0, 10))
            {
               String strFind;
               try {
                    if (key.regionMatches(0, "AGENT_ADDR", 0, 10))
                    {
                         listIndex = Integer.parseInt(key.substring(10));
                         strFind = key.substring(0,10);
                    }
                    else
                    {
                         listIndex = Integer.parseInt(strVariable.substring(9));
                         strFind = strService + "_" +
                                               strVariable.substring(0,9);
                    }
               } catch (NumberFormatException ex) {
                    NpcMain.writeLog("Recipient number error, " +
                                         "delete key abort");
                    return;
               }

               /* 處理AGENT_ADDR */
               if (key.regionMatches(0, "AGENT_ADDR", 0, 10))
               {
                    // Collects AGENT_ADDR1 onward until one is missing, then deletes from
                    // listIndex on and writes later values back one slot lower. Example: 1=a, 2=b,
                    // 3=c with AGENT_ADDR2 deleted leaves 1=a, 2=c.
                    ArrayList vIp = new ArrayList();
                    String strIp;
                    i = 0;

                    while (true)
                    {
                             strIp = NpcMain.cfgHandler().getProperty(
                                                         strFind + (i+1));
                             if (strIp == null)
                             {
                                  // An index past the end of the list removes and saves nothing.
                                  if (vIp.size() < listIndex)
                                       return;
                                  idx = listIndex - 1;
                                  int point = listIndex;

                                  for (i = idx; i < vIp.size(); i++)
                                  {
                                       NpcMain.cfgHandler()
                                                    .remove(strFind + (i+1));
                                       // The deleted slot's value is skipped, so point trails i by
                                       // one for the rest.
                                       if (i == idx)
                                            continue;
                                       NpcMain.cfgHandler()
                                                   .setProperty(strFind + (point++),
                                                                (String)vIp.get(i));
                                  }

                                  vIp.clear();
                                  vIp = null;
                                  System.out.println("Delete variable: " + key);
                                  NpcMain.cfgHandler().write2BinFile("./config");
                                  return;
                             }

                             vIp.add(strIp);

                             i++;
                    }
               }

               // Same compaction for recipients, but each value is split at its last comma into
               // target and severity and rejoined when moved.
               ArrayList vRecipient = new ArrayList();
               ArrayList vSeverity  = new ArrayList();
               i = 0;

               while (true)
               {
                     value = NpcMain.cfgHandler().getProperty(
                              strFind + (i+1));

                     if (value == null)
                     {
                             if (vRecipient.size() < listIndex)
                                return;
                             idx = listIndex - 1;
                             int point = listIndex;

                             for (i = idx; i < vRecipient.size(); i++)
                             {
                                  NpcMain.cfgHandler()
                                            .remove(strFind + (i+1));
                                  if (i == idx)
                                       continue;
                                  String strNewValue = (String)vRecipient.get(i) +
                                                       "," +
                                                       ((Integer)vSeverity.get(i)).intValue();
                                  NpcMain.cfgHandler()
                                            .setProperty(strFind + (point++),
                                                         strNewValue);
                             }

                             vRecipient.clear();
                             vRecipient = null;
                             vSeverity.clear();
                             vSeverity = null;
                             System.out.println("Delete variable: " + key);
                             break;
                     }

                     idx = value.lastIndexOf(",");

                     // A recipient without a comma counts as severity 0, so when moved it is
                     // written back with ",0".
                     if (idx==-1)
                     {
                           vSeverity.add(new Integer("0"));
                           vRecipient.add(value);
                     }
                     else
                     {
                         final String severity = value.substring(idx+1);
                         if (severity.length()==0)
                             vSeverity.add(new Integer("0"));
                         else
                         {
                             int nSeverity;
                             try {
                                 nSeverity = new Integer(severity).intValue();
                             } catch (NumberFormatException ex1) {
                                 // A non-numeric severity logs and aborts before anything is
                                 // removed.
                                 NpcMain.writeLog(strService + ": recipient" +
                                                    i + " severity type error");
                                 return;
                             }
                           vSeverity.add(new Integer(nSeverity));
                        }

                        vRecipient.add(value.substring(0,idx));
                     }

                     i++;
               }
            }

            NpcMain.cfgHandler().write2BinFile("./config");
    }

    /**
     * Handles command 8 (root only): bytes 4-7 give the module code, bytes 8-9 the key length,
     * bytes 12-13 the value length; the key starts at byte 16 and the value right after it. After
     * storing it reports key, new and old value to the main object's ConfigUpdate and replies with
     * 8 bytes carrying command 8.
     */
    synchronized int setCreateVar(RequestHandler handler, byte[] data)
    {
        int modCode = byte2Int(data,4,4);
        int varNameLen = byte2Int(data,8,2);
        int varValueLen = byte2Int(data,12,2);
        byte[] key;
        byte[] value;
        String strKey = "";
        String strValue = "";

        if (varNameLen > 0)
        {
             key = new byte[varNameLen];
             System.arraycopy(data,16,key,0,varNameLen);
             strKey = new String(key);
        }

        if (varValueLen > 0)
        {
             value = new byte[varValueLen];
             System.arraycopy(data,16+varNameLen,value,0,varValueLen);
             strValue = new String(value);
        }

        // Read before any change so ConfigUpdate receives the previous value.
        String oldValue = NpcMain.cfgHandler().getProperty(strKey);

        int result;

        // Codes below OFFICAL_MODULE_COUNT go through checkUpdateData; higher codes skip all
        // checks.
        if (modCode < ConfigHandler.OFFICAL_MODULE_COUNT)
        {
             if ((result=checkUpdateData(strKey, strValue)) != 0)
             {
                  // A rejected value puts 65535 in bytes 4-5, or 65534 when checkUpdateData
                  // returned -2, and returns 1 so the connection stays open; nothing was stored.
                  int code = 65535;

                  // A new byte array starts zeroed, so bytes not written here are 0.
                  byte[] send = new byte[8];

                  send[0] = (byte)VERSION_MAJOR;
                  send[1] = (byte)VERSION_MINOR;
                  writeInt2Byte(send,8,2,2);
                  if (result == -2)
                      code = 65534;
                  writeInt2Byte(send,code,4,2);
                  try {
                      handler.output.write(send);
                      handler.output.flush();
                  } catch (Exception ex) {
                      return -1;
                  }

                  return 1;
             }
        }
        else    // user-defined item: stored without the type checks
        {
             m_strCfgValue = strValue;
             NpcMain.cfgHandler().setProperty(strKey, strValue);
             NpcMain.cfgHandler().write2BinFile("./config");
        }

        // An empty value is reported as ""; otherwise m_strCfgValue, set by checkUpdateData or
        // just above.
        if (varValueLen != 0)
              result = m_mainObj.ConfigUpdate(strKey,
                                               this.m_strCfgValue,
                                               oldValue);
        else
              result = m_mainObj.ConfigUpdate(strKey, "", oldValue);

        // The success reply has zeros in bytes 4-7, unlike the rejection reply.
        byte[] send = new byte[8];
        send[0] = (byte)VERSION_MAJOR;
        send[1] = (byte)VERSION_MINOR;
        writeInt2Byte(send,8,2,2);

        try {
            handler.output.write(send);
            handler.output.flush();
        } catch (Exception ex) {
            return -1;
        }

        return 1;
    }

    /**
     * Handles command 13 (root only): the key length is at bytes 8-9 and the key from byte 12. A
     * zero length returns -1, which makes processRequest close the connection.
     */
    synchronized int deleteVar(RequestHandler handler, byte[] data)
    {
        int modCode = byte2Int(data,4,4);
        int varNameLen = byte2Int(data,8,2);
        byte[] key;
        String strKey = "";

        if (varNameLen > 0)
        {
             key = new byte[varNameLen];
             System.arraycopy(data,12,key,0,varNameLen);
             strKey = new String(key);
             String oldValue = NpcMain.cfgHandler().getProperty(strKey);
             // The old value is read before deletion so ConfigUpdate is told both the previous
             // value and the new empty one.
             deleteKeyHandler(strKey);
             m_mainObj.ConfigUpdate(strKey, "", oldValue);

             /* Send response */
             byte[] send = new byte[8];
             send[0] = (byte)VERSION_MAJOR;
             send[1] = (byte)VERSION_MINOR;
             writeInt2Byte(send,8,2,2);

             try {
                  handler.output.write(send);
                  handler.output.flush();
             } catch (Exception ex) {
                 return -1;
             }

             return 1;
        }

        return -1;
    }

}
