/*
 * Runs a notification server in one long-lived thread: the constructor sends stdout and stderr to
 * jnpclog.txt and starts the thread, whose run loop first tries to set up redundancy from
 * redundant.ini and then acts on a status command polled every 100 ms. Starting loads the
 * configuration, the log, each enabled notification service built by reflection into m_serviceMap,
 * and one connect job per configured agent in JaldeRo; stopping tears these down again. Event
 * lists arriving in update are fanned out to the enabled services, and configuration changes
 * arriving in ConfigUpdate are routed to the agent jobs, the log or the matching service.
 */
package com.quadefen.Jnpc;

import Redundancy.Redundancy_2;
import Redundancy.RedundantException;

import com.quadefen.Jnpc.utl.ConfigHandler;
import com.quadefen.Jnpc.utl.JnpcLog;
import com.quadefen.Jnpc.utl.ServiceBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import jaldero.ConnectJob;
import jaldero.DeviceHandler;
import jaldero.JaldeRo;

import tool.PrintfFormat;

public class NpcMain extends Thread
{
public static String JNPC_VERSION = "0.9A";
public static int AGENT_PORT = 58632;   /* the port used to connect to the agents */

static boolean m_bConsoleLog = true;

static int AGENT_CONNECT_TIMEOUT = 5;

static int REDUNDANCY_CHECK_PERIOD = 2000;
/**
 * Packet length handed to Redundancy_2: the JnpcRedundancy data section and header offset plus
 * four more bytes.
 */
static int REDANDANCY_PACK_SIZE = JnpcRedundancy.DATA_SECTION_SIZE + JnpcRedundancy.HEADER_OFFSET + 4;

/*
 * Commands handled by the main thread loop
 */
static int DO_NOTHING_STATUS = -1;
/**
 * Values for m_nNpcStatusCmd, set through setNpcStatusCmd and read by run every 100 ms; any other
 * value is logged as unknown and reset to DO_NOTHING_STATUS.
 */
static int DO_STOP_STATUS = 0;
static int DO_START_STATUS = 1;
static int DO_RETRY_STATUS = 2;

/**
 * Parallel to SERVICE_DESC and SERVICE_CLASS: index i gives the service's config enable key and
 * its m_serviceMap key.
 */
public static String[] SERVICE_NAME = {"MSN",	"ICQ",	"SNMP", "EMAIL","BROADCAST",	"FAX",		"PAGER"};
static String[] SERVICE_DESC = {	    "MSN",	"ICQ",  "SNMP trap",	"Email", "Broadcast",	"Fax",		"Pager"};

/**
 * Each class is loaded by name and built through its public no-argument constructor, so it must
 * have one and must extend ServiceBase.
 */
String [] SERVICE_CLASS = { "com.quadefen.Jnpc.utl.Msn",
							"com.quadefen.Jnpc.utl.Icq2k",
							"com.quadefen.Jnpc.utl.SnmpTrap",
							"com.quadefen.Jnpc.utl.Email",
							"com.quadefen.Jnpc.utl.Broadcast",
							"com.quadefen.Jnpc.utl.Fax",
							"com.quadefen.Jnpc.utl.Pager"};

/**
 * Live services keyed by SERVICE_NAME; only services whose initialize succeeded are stored, and
 * stopAllService empties it.
 */
static HashMap m_serviceMap = new HashMap();
static ConfigHandler m_cfgHandler = null;
static JnpcLog m_log = null;
ConfigUpdate m_dynCfg = null;
boolean m_bRedundantEnable = false;
boolean m_bResetNpc = false;
public JaldeRo m_jaldeRo;
String m_localIp;

/**
 * Starts as DO_NOTHING_STATUS, so run waits here until redundancy is absent or something calls
 * setNpcStatusCmd(DO_START_STATUS).
 */
int m_nNpcStatusCmd = DO_NOTHING_STATUS;
public  Redundancy_2 m_redundant = null;
public ArrayList m_redundantList;
PrintStream systemLog;

String m_strEvtFile = "evtmsg.conf";
/**
 * Filled in parallel by ConfigHandler.getNpcData: entry i of m_agentIp pairs with the Integer port
 * at entry i of m_agentPort.
 */
ArrayList m_agentIp = new ArrayList();
ArrayList m_agentPort = new ArrayList();

static public void writeLog(String str)
{
    // Nothing to write when there is neither a log object nor console output.
    if(m_log==null && !m_bConsoleLog)
        return;

    Calendar calendar = new GregorianCalendar();

    // Calendar months count from 0, hence the +1; each field is zero-padded to two digits,
    // milliseconds to three.
    String month = (new PrintfFormat("%02d")).sprintf(calendar.get(Calendar.MONTH)+1);
    String date = (new PrintfFormat("%02d")).sprintf(calendar.get(Calendar.DATE));
    // Calendar.HOUR is the 12-hour field (0 to 11) and no AM/PM marker is added, so 1 PM and 1 AM
    // both print as 01.
    String hour = (new PrintfFormat("%02d")).sprintf(calendar.get(Calendar.HOUR));
    String min = (new PrintfFormat("%02d")).sprintf(calendar.get(Calendar.MINUTE));
    String sec = (new PrintfFormat("%02d")).sprintf(calendar.get(Calendar.SECOND));
    String milisec = (new PrintfFormat("%03d")).sprintf(calendar.get(Calendar.MILLISECOND));
    String strLog;

    // Builds YYYY/MM/DD hh:mm:ss.mmm- followed by the message; a time 3 ms past 14:05:09 prints as
    // 02:05:09.003-.
    strLog = calendar.get(Calendar.YEAR)+"/"+month+"/"+date;
    strLog += " "+hour+":"+min+":"+sec+"."+milisec+"-";
    strLog += str;

    if(m_log!=null)
		m_log.write2Log(strLog);

    if(m_bConsoleLog)
		System.out.println(strLog);
}

public  NpcMain()
{
    // JaldeRo is built with a reference back to this object; startNPC replaces it once its thread
    // has ended.
    m_jaldeRo = new JaldeRo(this);

	m_agentIp = new ArrayList();
	m_agentPort = new ArrayList();
	m_redundantList = new ArrayList();

	try
	{
    	// Starts jnpclog.txt anew and autoflushes; stdout and stderr both go there from now on, so
    	// console logging also lands in this file. Appending keeps JnpcLog's lines apart from these.
    	new File("jnpclog.txt").delete();
    	systemLog = new PrintStream(new FileOutputStream("jnpclog.txt", true), true);
        System.setOut(systemLog);
        System.setErr(systemLog);
    	writeLog("---------<< JNPC log start >>--------");
    }
    catch (Exception ioe)
    {
    	// It is really nothing being done here
	}

    // The thread starts only after every field above is set, so run never sees the lists null.
    start();
}

public static void main(String[] agrs)
{
    // All work happens in the thread the constructor starts; main returns at once and that
    // non-daemon thread keeps the JVM running.
    new NpcMain();
}

public void run()	// Main thread
{
    // Any non-zero result (redundancy disabled, misconfigured or failed) starts the NPC straight
    // away; with redundancy running (0) the thread waits for a start command.
    int ret = detectRedundancy();
	if(ret != 0)
    	setNpcStatusCmd(DO_START_STATUS);

    while(m_nNpcStatusCmd!=DO_START_STATUS)
    {
		try {Thread.sleep(100);}
        catch(Exception e){}
    }
	// After this first start, the loop below sees DO_START_STATUS with m_cfgHandler set and does
	// nothing until the command changes.
	this.startNPC();

    while(true)
    {
        try
        {
            while(true)
            {
                if(m_nNpcStatusCmd == DO_START_STATUS)
                {
                    // m_cfgHandler is set by startNPC and cleared by stopNPC, so it marks a
                    // started NPC and a repeated start command is a no-op.
                    if(m_cfgHandler == null)
	                    startNPC();
                }
                else if(m_nNpcStatusCmd == DO_STOP_STATUS)
                {
                    // The command stays DO_STOP_STATUS after stopping, so later passes take the
                    // else branch, where stopAllService returns at once on an empty map.
                    if(m_cfgHandler != null)
	                    stopNPC();
                    else
                        stopAllService();
                }
                else if(m_nNpcStatusCmd==DO_NOTHING_STATUS)
                {	// do nothing
               	}
                else if(m_nNpcStatusCmd==DO_RETRY_STATUS)
                {
                    if(m_cfgHandler != null)
                        stopNPC();
                    else
				        stopAllService();

                    // Waits until every device thread has ended, then re-reads redundant.ini before
                    // restarting.
                    while(!isAllAgentDied())
                        Thread.sleep(300);
                    // Redundancy is set up again, and the NPC is restarted whatever the result.
                    ret = detectRedundancy();
                    setNpcStatusCmd(DO_START_STATUS);
                }
                else
                {
                    System.err.println("NPC main thread: Unknown NPC status "+
                                        m_nNpcStatusCmd+" received!");
                    setNpcStatusCmd(DO_NOTHING_STATUS);
                }

                // NpcMainStop asks this process to end by creating .npcrun
                if(new File(".npcrun").delete())
                {
                    // Stopping before exit gives each service its cleanup call and closes JaldeRo.
                    stopNPC();
                    System.exit(0);
                }

                Thread.sleep(100);
            }
        }
        catch (Exception ex)
        {
            // Any Exception in the inner loop is printed and the loop resumes after 100 ms, so an
            // Exception never ends the thread.
            ex.printStackTrace();
            try {Thread.sleep(100);} catch(Exception e){}
        }
    }
}

void createJnpcLog()
{
	// The LOG flag is cleared before creating the log and set only once initalize succeeds, so a
	// failed start leaves it off with m_log null.
	ConfigHandler.setEnabled(ConfigHandler.LOG, false);
    m_log = new JnpcLog("jnpclog.txt");
    if(m_log.initalize())
    {
        m_log.start();
    	ConfigHandler.setEnabled(ConfigHandler.LOG, true);
        System.out.println("Jnpc Log start, duration is "+m_log.getSendTime()+" hour(s)");
    }
    else
    {
        System.out.println("Jnpc Log start failed");
        m_log = null;
    }
}

void destroyJnpcLog()
{
    System.out.println("Jnpc Log is terminated");
    // m_log must be non-null here; ConfigUpdate calls this only while the LOG flag is on, which
    // createJnpcLog sets only with a live log.
    m_log.closeJnpcLog();
    m_log = null;

	ConfigHandler.setEnabled(ConfigHandler.LOG, false);
}

/**
 * Returns 0 when redundancy runs; 1 when enabled but no REDUNDANCYn entry; -1 when Redundancy_2
 * or its listener throws; -2 when disabled or ENABLE is invalid; -4 for an unresolvable host;
 * -5 when the ini can't be read; -6 when the port stays busy.
 */
int detectRedundancy()
{
    final int DEF_REDUNDANCY_PORT = 58635;
    final int DEF_REDUNDANCY_TIMEOUT = 1;
    final int DEF_REDUNDANCY_SYNC = 300;

    int redundancyPort=DEF_REDUNDANCY_PORT;
    int redundancyTimeout=DEF_REDUNDANCY_TIMEOUT;
    int redundancySync=DEF_REDUNDANCY_SYNC;

    Properties redundantIni = new Properties();
    try
    {
        String strIp = "";
        // A missing or unreadable file ends in the IOException handler and returns -5.
        try (FileInputStream in = new FileInputStream("redundant.ini")) { redundantIni.load(in); }

    	// Cleared before ENABLE is checked, so a disabled or invalid ENABLE leaves the peer list
    	// empty.
    	m_redundantList.clear();

        try
        {
			m_bRedundantEnable = Integer.parseInt(redundantIni.getProperty("ENABLE", "0"))!=0;
        	if(!m_bRedundantEnable)
            {
            	writeLog("Redudancy system config set disable, redundant system not launch");
                return -2;
            }
        }
        catch(NumberFormatException ne)
        {
        	writeLog("Redudancy system config ENABLE value is invalid, redundant system not launch");
        	return -2;
        }

        try
        {
			m_bResetNpc = Integer.parseInt(redundantIni.getProperty("RESTART_MODE", "0"))!=0;
        }
        catch(NumberFormatException ne)
        {
        	m_bResetNpc = false;
            writeLog("Redudancy system invalid RESTART_MODE value, using default");
        }

        // Reads REDUNDANCY1, REDUNDANCY2 and so on until the first missing key; a gap ends the
        // list, so with REDUNDANCY1 and REDUNDANCY3 only the first is kept.
        for(int i=0; ; i++)
        {
            strIp = redundantIni.getProperty("REDUNDANCY"+(i+1));
            // An entry that doesn't resolve sends control to the UnknownHostException handler,
            // which returns -4.
            InetAddress ia = InetAddress.getByName(strIp);
            if(strIp==null)
            {
            	if(m_redundantList.size()==0)
                	return 1;
                else break;
            }

            m_redundantList.add(strIp);
        }

		// Only these three parses reach the outer NumberFormatException handler; a failure keeps
		// the default for that value and every later one, so a bad REDUNDANCY_CONN_TIMEOUT_TIMES
		// keeps the read port but uses 1 and 300.
		redundancyPort = Integer.parseInt(redundantIni.getProperty("REDUNDANCY_PORT", ""+DEF_REDUNDANCY_PORT));
		redundancyTimeout = Integer.parseInt(redundantIni.getProperty("REDUNDANCY_CONN_TIMEOUT_TIMES", ""+DEF_REDUNDANCY_TIMEOUT));
        redundancySync = Integer.parseInt(redundantIni.getProperty("REDUNDANCY_CFG_SYNC_SEC", ""+DEF_REDUNDANCY_SYNC));
    }
    catch (NumberFormatException nfe)
    {
        writeLog("Redundancy: Invalid format of redandancy value, using default");
    }
    catch (UnknownHostException ue)
    {
        writeLog("Redudancy IP is invalid, redundant system not launch");
        return -4;
    }
    catch (IOException e)
    {
        writeLog("Redudancy: An error occurred when reading from the redundant.ini, system not start");
        return -5;
    }

    // Probes the redundancy port up to six times, 5 s apart, so a closing instance has about 30 s
    // to release it before -6 is returned.
    int maxRetry = 6;
	boolean publicPortOocupied = true;
    for(int i=0; i<maxRetry; i++)
    {
        try
        {
            ServerSocket test = new ServerSocket(redundancyPort);
            test.close();
            publicPortOocupied = false;
            break;
        }
        catch (IOException e)
        {
            try
            {
                System.out.println("Wait for if a exist JNPC is closing...");
                Thread.sleep(5000);
            }
            catch (Exception e1){}
        }
    }

    if(publicPortOocupied)
    {
        System.out.println("There is a exist JNPC is running!"+
        					"  Redundant system not start");
	    return -6;
    }

    try
    {
        System.out.println("New Redundancy obj");
        // Redundancy_2 gets the peer list and a JnpcRedundancy built on this object with the sync
        // value read above.
        m_redundant = new Redundancy_2(redundancyPort, redundancyTimeout,
										REDANDANCY_PACK_SIZE, m_redundantList,
                                        new JnpcRedundancy(this, redundancySync));
    }
    catch (RedundantException e)
    {
        System.err.println(e.toString());
        writeLog(e.toString());
        return -1;
    }
    catch (Exception ne)
    {
        writeLog(ne.toString());
        return -1;
	}

    writeLog("Redundant System is working.....");
    return 0;
}

public ArrayList getControllers()
{
    ArrayList result = new ArrayList();
    // activeCount is only an estimate, so enumerate returns how many threads it actually copied;
    // every copied thread is cast to DeviceHandler, so the group must hold only those.
    Thread[] deviceThrdArray = new Thread[m_jaldeRo.deviceThreads.activeCount()];
    int count = m_jaldeRo.deviceThreads.enumerate(deviceThrdArray);

    for(int i=0; i<count; i++)
        result.add(((DeviceHandler) deviceThrdArray[i]).device);

    return result;
}

public boolean getRestartNpcMode()
{
    return m_bResetNpc;
}

private boolean initialize()
{
	// ConfigUpdate must initialize before anything else; its failure returns false, which makes
	// startNPC exit the process.
	m_dynCfg = new ConfigUpdate(this);
	if(!m_dynCfg.initialize())
		return false;

	m_dynCfg.start();

	// Initialize the Jnpc log
	if(cfgHandler().IsEnabled(ConfigHandler.LOG))
		createJnpcLog();

	// Initialize the all the enabled service
   	for(int i=0; i<SERVICE_NAME.length; i++)
	{
		// A service whose initialize fails is logged and skipped, but any reflection failure
		// aborts the whole start by returning false.
		if(cfgHandler().IsEnabled(SERVICE_NAME[i]))
		{
			try
		    {
		    	Class serviceClass = Class.forName(SERVICE_CLASS[i]);
				Class serviceType[] = {};
		    	Constructor aConstructor = serviceClass.getConstructor(serviceType);
				Object aObject[] = {};
				ServiceBase service = (ServiceBase) aConstructor.newInstance(aObject);

				if(!service.initialize())
			    {
			    	writeLog("Service "+SERVICE_NAME[i]+" initial failed, service is terminated");
			        continue;
				}
				else
					m_serviceMap.put(SERVICE_NAME[i], service);
			}
			catch(ClassNotFoundException cnfe)
		    {
			    writeLog("Loading service "+SERVICE_NAME[i]+" class "+SERVICE_CLASS[i]+" failed, server shutdown");
			    return false;
		    }
		    catch(NoSuchMethodException miss)
		    {
			    writeLog("Service class loading: A matching method is not found.");
			    return false;
		    }
		    catch(SecurityException sex)
		    {
			    writeLog("Service class loading: Access to the information is denied.");
			    return false;
		    }
			catch(Exception e)
		    {
		    	e.printStackTrace();
			    return false;
		    }
		}
	}

    // Adds one connect job per configured agent with that agent's own port, then refreshes all of
    // them.
    cfgHandler().getNpcData(m_agentIp, m_agentPort);
    for(int i=0; i<m_agentIp.size(); i++)
        m_jaldeRo.addJob((String) m_agentIp.get(i), ((Integer) m_agentPort.get(i)).intValue());

    m_jaldeRo.refreshAll();

    return true;
}

public boolean isAllAgentDied()
{
    // True once no thread in JaldeRo's device group is active; run polls this every 300 ms during
    // a retry.
    int act = m_jaldeRo.deviceThreads.activeCount();
    return act == 0;
}

public void killAllControllers()
{
    m_jaldeRo.close();
}

static public ConfigHandler cfgHandler()
{
	return m_cfgHandler;
}

public Redundancy_2 redundancyObj()
{
    return m_redundant;
}

public static Object removeService(String serviceName)
{
	return m_serviceMap.remove(serviceName);
}

public int ConfigUpdate(String key, String value, String oldValue)
{
    // Keys must contain an underscore, otherwise substring(0, -1) throws; the prefix picks the
    // target, so SNMP_ENABLED yields SNMP.
    String strService = key.substring(0,key.indexOf("_"));

	// Password keys continue past this: their prefix AGENT is not LOG, and the lookup for AGENT
	// finds no service since m_serviceMap keys are SERVICE_NAME entries.
	if(key.compareTo("AGENT_ADMIN_PASSWORD")==0)
		m_dynCfg.setAdminPassword(cfgHandler().getProperty(key));   // null once deleted
	else
	if(key.compareTo("AGENT_GUEST_PASSWORD")==0)
		m_dynCfg.setGuestPassword(value);

    if(key.startsWith("AGENT_ADDR"))
    	return agentUpdateProc(key, value, oldValue);

    if(strService.compareTo("LOG")!=0)
    {
		ServiceBase service = (ServiceBase) m_serviceMap.get(strService);

        // Enable changes return here without notifying the service.
        if(key.compareTo(strService+"_ENABLED")==0)
	        return 0;
        else if(service!=null)
    		service.updateNotify(key, value, oldValue);
    }
    else
    {
        if(key.compareTo("LOG_ENABLED")!=0)
        {
            // A new send period takes effect only by rebuilding the log, and only while logging is
            // on.
            if(key.compareTo("LOG_SEND_PERIOD")==0)
            {
                if(cfgHandler().IsEnabled(ConfigHandler.LOG))
                {
                	destroyJnpcLog();
                    createJnpcLog();
                }
            }
            else if(m_log!=null)
            	m_log.variableUpdateProc(key, value);
        }
    }

    return 0;
}

private int agentUpdateProc(String key, String value, String oldValue)
{
    try
    {
        // The suffix after AGENT_ADDR must be a non-negative number, so AGENT_ADDR2 gives 2;
        // otherwise the update is refused with -1.
        int index = Integer.parseInt(key.substring("AGENT_ADDR".length()));
        if(index < 0)
        {
            writeLog("Agent number error, configuration update abort");
            return -1;
        }
    }
    catch(NumberFormatException nfe)
    {
        writeLog("Agent number error, configuration update abort");
        return -1;
    }

    ConnectJob job;
    // A null oldValue means a new key; an unchanged value returns 0; a changed one first drops the
    // job whose ip equals the old address.
    if(oldValue!=null)  // means is going to be changed
    {
        if(value.compareTo(oldValue)!=0)
        {
            // allJobs is locked while iterating so it is not changed mid-scan through that lock;
            // only the first matching job is removed.
            synchronized (m_jaldeRo.allJobs)
            {
                Iterator i = m_jaldeRo.allJobs.iterator();
                while(i.hasNext())
                {
                    job = (ConnectJob) i.next();
                    if(job.ip.compareTo(oldValue)==0)
                    {
                        m_jaldeRo.removeJob(job);
                        break;
                    }
                }
            }

            cfgHandler().getNpcData(m_agentIp, m_agentPort);
        }
        else
        	return 0;
    }

    // An empty value means the address was deleted, so nothing is added; new jobs use the fixed
    // AGENT_PORT, and a null job from addJob gets no refresh.
    if(value.length()!=0)   // add new job!
    {
	    cfgHandler().getNpcData(m_agentIp, m_agentPort);
        job = m_jaldeRo.addJob(value, AGENT_PORT);
        if(job!=null)
            m_jaldeRo.refresh(job);
    }

	return 0;
}

public boolean setServiceStatus(String strService, boolean online)
{
	// Compares against the config flag, not the map: when the flag already equals the requested
	// state, true is returned and nothing changes.
	if(cfgHandler().IsEnabled(strService)==online)
		return true;

    ServiceBase service = (ServiceBase) m_serviceMap.get(strService);
    boolean result = false;
    // Going online with no stored instance builds it as initialize does, and any reflection
    // failure is printed and gives false; online with an instance already stored, or offline with
    // none, also returns false.
    if(online && (service==null))
    {
	    for(int i=0; i<SERVICE_NAME.length; i++)
	    {
        	if(SERVICE_NAME[i].compareTo(strService)==0)
	        {
	            try
		        {
		            Class serviceClass = Class.forName(SERVICE_CLASS[i]);
			        Class serviceType[] = {};
		        	Constructor aConstructor = serviceClass.getConstructor(serviceType);
			        Object aObject[] = {};
			        service = (ServiceBase) aConstructor.newInstance(aObject);

					if(!service.initialize())
				    {
				    	writeLog("Service "+SERVICE_NAME[i]+" initial failed, service is terminated");
				        return false;
					}

                    m_serviceMap.put(strService, service);
                    result = true;
	            }
	            catch(Exception e)
	            {
	            	e.printStackTrace();
                }
		    	break;
			}
	    }
	}
    else if(!online && (service!=null))
    {
    	System.out.println(service.toString()+" is terminated");
        // The service is interrupted rather than cleaned up, then dropped from the map.
        service.interrupt();
        removeService(strService);
        result = true;
    }

    return result;
}

private void startNPC()
{
	// Load the configuration and start the enabled services
	System.out.println("Jnpc Server version "+JNPC_VERSION);

	// Without a local address the start is abandoned before m_cfgHandler is set, so run tries
	// again on its next pass while the command is still start.
	try { m_localIp = InetAddress.getLocalHost().getHostAddress(); }
    catch(UnknownHostException uhe)
    {
    	writeLog("No IP address for the host could be found!\nProgram terminate.");
		return;
	}

	// stopNPC closed the proxy side of an earlier start
	if(!m_jaldeRo.isAlive())
		m_jaldeRo = new JaldeRo(this);

	m_cfgHandler = new ConfigHandler();
	// A failed load is only logged; initialize still runs on whatever the handler holds.
	if(!m_cfgHandler.LoadConfig())
		writeLog("Load npc config failed!");
	else
		System.out.println("Load npc config successul!");

	try
	{
		// An exception thrown by initialize is printed and leaves m_cfgHandler set, so run won't
		// retry the start.
		if(!initialize())
        {
        	writeLog("Jnpc initialize failed, program terminate");
			System.exit(-1);
        }
    }
    catch (Exception e1) { e1.printStackTrace(); }
}

public synchronized void setNpcStatusCmd(int status)
{
	m_nNpcStatusCmd = status;
}

/**
Does nothing.
*/
void startSystemTray()
{
}

private void stopAllService()
{
	if(m_serviceMap.values().size()==0)
    	return;

    // Iterates a copy of the values so cleanup runs over a fixed list before the map is cleared.
    ArrayList serviceList = new ArrayList(m_serviceMap.values());
   	for(int i=0; i<serviceList.size(); i++)
	{
		ServiceBase service = (ServiceBase) serviceList.get(i);
		service.cleanup();
	}
    m_serviceMap.clear();
}

private void stopNPC()
{
	// Services first, then ConfigUpdate, then JaldeRo; clearing m_cfgHandler last marks the NPC
	// stopped for run.
	stopAllService();

	if(m_dynCfg!=null)
	{
		m_dynCfg.cleanup();
    	m_dynCfg = null;
    }

    m_jaldeRo.close();
	m_cfgHandler = null;
}

/**
 * Sends a copy of the event list to each enabled service (flags 3 EMAIL, 2 SNMP, 8 MSN, 7 ICQ, 4
 * BROADCAST, 5 FAX, 6 PAGER); an enabled service must be in m_serviceMap. An empty list
 * does nothing.
 */
public synchronized void update(int uid, Object arg)
{
    // arg must be a non-null List, or the copy throws; every service and ConfigUpdate receive this
    // one copy.
    ArrayList events = new ArrayList((List) arg);
	if(events==null) return;

    if(events.size()>0)
    {
    	if(cfgHandler().IsEnabled(ConfigHandler.EMAIL))
	    	((ServiceBase) m_serviceMap.get("EMAIL")).
    	    										eventsNotify(uid, events);

    	if(cfgHandler().IsEnabled(ConfigHandler.SNMP))
	    	((ServiceBase) m_serviceMap.get("SNMP")).
    	    										eventsNotify(uid, events);

    	if(cfgHandler().IsEnabled(ConfigHandler.MSN))
	    	((ServiceBase) m_serviceMap.get("MSN")).
    	    										eventsNotify(uid, events);

    	if(cfgHandler().IsEnabled(ConfigHandler.ICQ))
	    	((ServiceBase) m_serviceMap.get("ICQ")).
    	    										eventsNotify(uid, events);

    	if(cfgHandler().IsEnabled(ConfigHandler.BROADCAST))
	    	((ServiceBase) m_serviceMap.get("BROADCAST")).
    	    										eventsNotify(uid, events);

    	if(cfgHandler().IsEnabled(ConfigHandler.FAX))
	    	((ServiceBase) m_serviceMap.get("FAX")).
        	                                            eventsNotify(uid, events);

    	if(cfgHandler().IsEnabled(ConfigHandler.PAGER))
	    	((ServiceBase) m_serviceMap.get("PAGER")).
        	                                            eventsNotify(uid, events);

		// ConfigUpdate gets the events after the services; m_dynCfg is null after stopNPC, so
		// update needs a started NPC.
		m_dynCfg.deviceEventUpdate(uid,	events);
    }
}

}//end of NpcMain class
