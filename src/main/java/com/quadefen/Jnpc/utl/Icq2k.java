/*
 * Delivers queued event batches as ICQ messages through a MessagingNetwork plugin. The constructor
 * loads the plugin class named in ICQMessagingTest and initialises it, exiting the process on
 * failure. initialize reads the login number, the password and the recipients, registers a
 * listener that only logs incoming traffic, and starts the thread. run logs in with retries, then
 * for each queued batch sends each recipient the events at or above that recipient's severity,
 * three seconds apart. UpdateNotifyProc logs out and back in when the number or password changes,
 * and cleanup interrupts the thread and logs out.
 */
package com.quadefen.Jnpc.utl;

import jalterix.event.Event;

import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.jcq2k.MessagingNetwork;
import org.jcq2k.MessagingNetworkException;
import org.jcq2k.MessagingNetworkListener;
import org.jcq2k.test.ICQMessagingTest;
import org.jcq2k.test.ICQMessagingTest_Console;
import org.jcq2k.util.joe.StringUtil;
import org.log4j.Category;

public class Icq2k extends ServiceBase {

	/**
	 * Login attempts in run. Each failure is followed by a 10 s wait, so five failures take about
	 * 50 s before the service gives up.
	 */
	int RETRY_COUNT = 5;

	String m_loginId;

	String m_passwrod;

	/**
	 * The comma-separated ids from REQPARAM_CONTACT_LIST_LOGIN_IDS joined by newlines; for
	 * example, "a,b" becomes "a\nb".
	 */
	String contactList;

	boolean m_bUpdate = false;

	/**
	 * Created and initialised in the constructor and set to null by cleanup.
	 */
	private MessagingNetwork m_plugin;
	
	ICQMessagingTest cfg = new ICQMessagingTest();

	String m_strContent = "";

	/** Keyword for <code>ICQ</code> configuration */
	private static final String SVC_NAME = "ICQ";
	/** Keyword for <code>ICQ</code> logon ID */
	private static final String CFG_NUMBER = "ICQ_NUMBER";
	/** Keyword for <code>ICQ</code> logon password */
	private static final String CFG_PASSWORD = "ICQ_PASSWORD";
	/** Keyword for <code>ICQ</code> distribution list */
	private static final String CFG_RECIPIENT = "ICQ_RECIPIENT";

	public Icq2k() {
		super(SVC_NAME);

		// Instantiate the "plugin" implementation class we're gonna use:
		try {
			// Any Throwable while loading or initialising the plugin ends the whole JVM through
			// System.exit(1).
			String className = ICQMessagingTest.REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME
					.trim();
			CAT.info("Instantiating class \"" + className + "\"...");
			m_plugin = (MessagingNetwork) Class.forName(className)
					.newInstance();
			m_plugin.init();
		} catch (Throwable e) {
			CAT.error("exception", e);
			System.exit(1);
		}
		
		contactList = null;
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(
				ICQMessagingTest.REQPARAM_CONTACT_LIST_LOGIN_IDS, ",");
		while (st.hasMoreTokens()) {
			sb.append(st.nextToken());
			if (st.hasMoreTokens())
				sb.append("\n");
		}
		contactList = sb.toString();
	}

	/**
	 * Only logs incoming contacts, messages and status changes; it never answers them.
	 */
	class IcqMessagingNetworkListener implements MessagingNetworkListener {
		public void contactsReceived(byte networkId, String from, String to,
				String[] contactsUins, String[] contactsNicks) {
			StringBuffer sb = new StringBuffer("incoming contacts from " + from
					+ " to " + to + ", number of contacts="
					+ contactsNicks.length + ":\r\n");
			for (int i = 0; i < contactsNicks.length; i++) {
				sb.append("  nick=" + StringUtil.toPrintableString(contactsNicks[i])
						+ "\r\n" + "  uin =" + StringUtil.toPrintableString(contactsUins[i]) + "\r\n");
			}
			CAT.info(sb.toString());
		}

		public void messageReceived(byte networkId, String from, String to,
				String text) {
			CAT.info("incoming message from " + from + " to " + to + " (len: "
					+ text.length() + "):\r\n\"" + text + "\"");
		}

		public void statusChanged(byte networkId, String srcLoginId,
				String dstLoginId, int status, int reasonCategory,
				String reasonMessage) {
			// Codes 1, 2 and 3 map to online, busy and offline; any other code keeps the default
			// text carrying the raw number.
			String status_s = "invalid: " + status + " (BUGGG!)";

			switch (status) {
			case 1:
				status_s = "online";
				break;

			case 2:
				status_s = "busy";
				break;

			case 3:
				status_s = "offline";
				break;

			default:
				break;
			}

			System.out.println("ICQ status: " + status_s);
		}
	}

	protected void EvtNotifyProc(int deviceId, ArrayList events) {
	}

	/**
	 * Logs out with the old id, stores the new value, pauses 100 ms and logs in with both stored
	 * values. An interrupted pause returns -1 before logging back in.
	 */
	protected int UpdateNotifyProc(String key, String value,
			String oldValue) {
		if (key.compareTo(CFG_NUMBER) == 0
				|| key.compareTo(CFG_PASSWORD) == 0) {
			logout();
			if (key.compareTo(CFG_NUMBER) == 0)
				m_loginId = value;
			else if (key.compareTo(CFG_PASSWORD) == 0)
				m_passwrod = value;
			
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				return -1;
			}
			
			login(m_loginId, m_passwrod);	
		}

		return 0;
	}

	/**
	 * Logger category named after the console test class and shared by all log calls here.
	 */
	private static final Category CAT = Category
			.getInstance(ICQMessagingTest_Console.class.getName());

	public void cleanup() {
		interrupt();
		try {
			m_plugin.logout(m_loginId);
		} catch (MessagingNetworkException e) {
			System.err.println("ICQ logout fail!");
		}
		
		m_plugin = null;

		clearQueue();

		System.out.println("ICQ module stop...");

		ConfigHandler.setEnabled(ConfigHandler.ICQ, false);
	}

	public boolean initialize() {

		ConfigHandler.setEnabled(ConfigHandler.ICQ, false);

		// An empty number stops the service; an empty password is allowed through.
		m_loginId = NpcMain.cfgHandler().getProperty(CFG_NUMBER, "");
		if (m_loginId.length() == 0) {
			NpcMain
					.writeLog("ICQ number can't find, ICQ service will be terminated!");
			return false;
		}
		m_passwrod = NpcMain.cfgHandler().getProperty(CFG_PASSWORD, "");

		m_plugin.addMessagingNetworkListener(new IcqMessagingNetworkListener());

		getRecipAndSeverity("ICQ", CFG_RECIPIENT);

		start();

		return true;
	}
	
	/**
	 * Logs in with the stored id and password fields. Returns false only when the plugin throws
	 * MessagingNetworkException.
	 */
	boolean login(String id, String pw){
		String[] conlist = new String[2];
		
		try {
			m_plugin.login(m_loginId, m_passwrod, conlist, 1);
		} catch (MessagingNetworkException e) {
			System.err.println("ICQ " + m_loginId + " login fail!");
			return false;
		}
		
		return true;
	}

	/**
	 * Swallows any Throwable so a re-login or shutdown can continue after a failed logout.
	 */
	void logout(){
		try {
			m_plugin.logout(m_loginId);
		} catch (Throwable e) {
			CAT.error("exception", e);
		}
	}

	public void run() {

		boolean logined = false;
		
		// An interrupt during the wait breaks out early, leaving logined false so the service
		// takes the give-up path.
		for(int i=0;i<RETRY_COUNT;i++){
			if(login(m_loginId, m_passwrod)==true){
				logined = true;
				break;
			}
			
			System.out.println("Login failed, ICQ will try again after 10sec...");
			
			try{
				Thread.sleep(10*1000);
			}catch (Exception e) {
				break;// force to exit
			}
			
		}
		
		if(logined == false){
			// thread terminated, login failed.
			NpcMain.writeLog("ICQ has failed after retrying " + RETRY_COUNT + " times, service will be terminated");
			
			// Returns before the enabled flag is ever set, so the service stays marked as
			// disabled.
			cleanUp();
			return;
		}

		System.out.println("ICQ2K module start...");

		// set to feedback thread count
		ConfigHandler.setEnabled(ConfigHandler.ICQ, true);

		ArrayList queueOBj = getQueueObj();

		try {
			while (!this.currentThread().isInterrupted()) {
				// The queue lock is held for the whole batch, including the 3 s pauses. Four
				// recipients with content keep it for at least 12 s, and the batch is removed only
				// after every recipient has been handled.
				synchronized (queueOBj) {
					if (queueOBj.size() > 0) {
						ArrayList evts = (ArrayList) queueOBj.get(0);

						for (int i = 0; i < m_vRecipient.size(); i++) {

							m_strContent = "";
							String recip = (String) m_vRecipient.get(i);
							if (recip.length() == 0)
								continue;

							int severity = ((Integer) m_vSeverity.get(i))
									.intValue();

							// creating events text
							for (int j = 0; j < evts.size(); j++) {
								Event evt = (Event) evts.get(j);

								// Each recipient gets every event at or above its level; for
								// example, a level-2 recipient receives the level-2 and level-3
								// events.
								if (evt.evtTime.severity >= severity) {
									m_strContent = m_strContent + "ID "
											+ m_nDeviceId + ", " + evt.evtString
											+ "\r\n";
								}
							}
							if (m_strContent.length() == 0)
								continue;

							m_plugin.sendMessage(m_loginId, recip, m_strContent);
							// pause between messages
							Thread.sleep(3000);

						}
						// remove the event objects.
						queueOBj.remove(0);
					}
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// this thread is terminated.
		} catch (Throwable e) {
			// Any failure from sendMessage reaches here, outside the loop, so the thread stops
			// rather than moving on to the next batch.
			CAT.error("exception", e);
			e.printStackTrace();
		}

		// Cleared once the loop ends, after an interrupt or an error.
		ConfigHandler.setEnabled(ConfigHandler.ICQ, false);
	}

}
