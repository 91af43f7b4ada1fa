/*
 * Forwards queued event batches by fax through the NPC object. initialize opens the local
 * "faxfile" and reads the minimum service severity, the device, the batch size MAX_COUNT and the
 * recipients, building one FaxRecvObj per recipient in m_RecvMap. When no device is configured it
 * chooses a default serial port for the OS and saves it back to the config, then initialises the
 * faxer and starts the thread. run hands each queued batch to the FaxRecvObj of each
 * recipient-list entry, which collects qualifying events and sends a fax once MAX_COUNT are held.
 * cleanup interrupts and joins the thread before terminating the faxer.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import jalterix.event.Event;

import com.quadefen.Jnpc.NpcMain;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Fax extends ServiceBase {

	NPC m_Faxer;
	String m_strDevice;
	/**
	 * Opened in initialize and closed either when InitFax fails or at the end of run.
	 */
	FileOutputStream m_faxFile = null;
	String m_localStationId;
	/**
	 * Service-wide minimum severity from FAX_SEVERITY, applied in addition to each recipient's own
	 * level.
	 */
	int m_srvSeverity;

	/**
	 * Keyed by recipient string, so duplicate entries in the recipient list share one FaxRecvObj.
	 */
	HashMap m_RecvMap;
	ArrayList m_vKey;
	/**
	 * Loaded from the FAX_MAXCONUT key; it is the number of buffered events that triggers a send.
	 */
	int MAX_COUNT;

	public Fax() {
		super("FAX");
		m_Faxer = new NPC();
		m_strDevice = "";
		m_localStationId = "";
		m_vKey = new ArrayList();
		m_RecvMap = new HashMap();
	}

	/**
	 * Per-recipient event buffer; its methods synchronize on the object itself.
	 */
	class FaxRecvObj {
		String m_recvData;
		ArrayList m_evtList;
		int m_severity;

		FaxRecvObj(String recv, int svty) {
			m_evtList = new ArrayList();
			m_recvData = recv;
			m_severity = svty;
		}

		/**
		 * Keeps an event only if it meets both the service and the recipient severity, and checks
		 * the count after every event. On a failed send the buffer is kept, so each later event
		 * retries with a larger list. Example: service level 2, recipient level 3, MAX_COUNT 2,
		 * and events at 3, 1, 3: the first is kept, the second is dropped, and the third brings
		 * the count to 2 and sends.
		 */
		synchronized void addEvents(ArrayList events) {
			for (int i = 0; i < events.size(); i++) {
				Event evt = (Event) events.get(i);
				if (evt.evtTime.severity >= m_srvSeverity
						&& evt.evtTime.severity >= m_severity) {
					m_evtList.add(evt);
				}

				if(m_evtList.size() >= MAX_COUNT){
					System.out.println(m_recvData + getEventsString());
					if(m_Faxer.SendFax(m_recvData, getEventsString())==false){
						NpcMain.writeLog("Fax to "+m_recvData+" failed!");
					}else{
						m_evtList.clear();
					}
				}
			}
			

		}

		synchronized int getEventsCount(ArrayList events) {			
			return m_evtList.size();
		}

		/**
		 * Joins the buffered events as "ID <device>, <text>" lines separated by "\n".
		 */
		synchronized String getEventsString() {
			String str = "";
			for (int i = 0; i < m_evtList.size(); i++) {
				Event evt = (Event) m_evtList.get(i);
				str = str + "ID " + m_nDeviceId + ", " + evt.evtString + "\n";
			}
			return str;
		}
	}

	protected void EvtNotifyProc(int deviceId, ArrayList events) {
	}

	protected int UpdateNotifyProc(String key, String value,
			String oldValue) {
		return 0;
	}

	/**
	 * Joining first lets run finish, which calls TermFax and closes the file, before m_Faxer is
	 * released.
	 */
	public void cleanup() {
		interrupt();
		// the fax thread ends, closing the fax file, before the fax object is dropped
		try { join(); } catch (InterruptedException e) {}

		m_Faxer.TermFax();
		m_Faxer = null;

		clearQueue();

		System.out.println("FAX module stop...");

		ConfigHandler.setEnabled(ConfigHandler.FAX, false);
	}

	public boolean initialize() {
		ConfigHandler.setEnabled(ConfigHandler.FAX, false);

		try {
			// Failure to create the file aborts initialisation before any configuration is read.
			m_faxFile = new FileOutputStream("faxfile");
		} catch (Exception e) {
			return false;
		}

		boolean fixed = false;
		boolean faxDeviceExist = false;

		m_srvSeverity = NpcMain.cfgHandler().LoadIntKey("FAX_SEVERITY");
		// A non-null result marks the key as present, which lets the Windows branch tell an absent
		// key from an empty one.
		if (NpcMain.cfgHandler().getProperty("FAX_DEVICE") != null)
			faxDeviceExist = true;

		m_strDevice = NpcMain.cfgHandler().getProperty("FAX_DEVICE", "");
		MAX_COUNT = NpcMain.cfgHandler().LoadIntKey("FAX_MAXCONUT");

		// load recipient list
		getRecipAndSeverity("FAX", "FAX_RECIPIENT");

		for (int i = 0; i < m_vRecipient.size(); i++) {
			String strRecv = (String) m_vRecipient.get(i);
			int severity = ((Integer) m_vSeverity.get(i)).intValue();
			FaxRecvObj obj = new FaxRecvObj(strRecv, severity);
			m_RecvMap.put(strRecv, obj);
		}

		// Automatically fix the fax device for the OS platform
		String os = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");

		// On Windows the device is forced to "". A rewrite is flagged when the key is missing or
		// non-empty, but not when it is already present and empty.
		if (os.startsWith("Windows")) {
			if (faxDeviceExist == true && m_strDevice.length() != 0) {
				// the FAX device is always "" on windows
				m_strDevice = "";
				fixed = true;
			} else if (faxDeviceExist == false) {
				m_strDevice = "";
				fixed = true;
			}
		}

		// Example: on Linux an empty device becomes "ttyS0"; Solaris also reads the station id.
		// The fix is flagged even when no OS branch matched and the device stays "".
		if (!os.startsWith("Windows") && m_strDevice.length() == 0) {
			if (os.startsWith("Solaris") || os.startsWith("SunOS")) {
				m_localStationId = NpcMain.cfgHandler().getProperty(
						"FAX_LOCAL_STATION_ID");

				if (arch.startsWith("x86")) {
					m_strDevice = "cua0";
				} else if (arch.startsWith("sparc")) {
					m_strDevice = "cua/a";
				}

			} else if (os.startsWith("Linux"))
				m_strDevice = "ttyS0";
			else if (os.startsWith("AIX"))
				m_strDevice = "tty0";

			fixed = true;
		}

		// The chosen device is saved to the config file and logged, so later starts find it
		// configured.
		if (fixed == true) {
			NpcMain.cfgHandler().setProperty("FAX_DEVICE", m_strDevice);
			NpcMain.cfgHandler().write2BinFile("./config");
			NpcMain.writeLog("Smart fix Fax device to " + os + ": "
					+ m_strDevice);
		}

		// Only a successful InitFax starts the thread; on failure the fax file is closed here and
		// false is returned.
		boolean result = m_Faxer.InitFax(m_strDevice, "", m_localStationId);
		if (result) {
			start();
		} else {
			try { m_faxFile.close(); } catch (Exception e) {}
		}

		return result;
	}

	public void run() {

		System.out.println("Fax module start...");

		// set to feedback thread count
		ConfigHandler.setEnabled(ConfigHandler.FAX, true);

		ArrayList queueOBj = getQueueObj();

		try {
			while (!this.currentThread().isInterrupted()) {
				// The head batch is read, given to the recipients and then removed, all under the
				// queue lock, so no other thread sees a half-handled batch.
				synchronized (queueOBj) {
					if (queueOBj.size() > 0) {
						ArrayList evts = (ArrayList) queueOBj.get(0);

						for (int i = 0; i < m_vRecipient.size(); i++) {
							String recip = (String) m_vRecipient.get(i);

							if (m_RecvMap.containsKey(recip)) {
								FaxRecvObj recvObj = (FaxRecvObj) m_RecvMap
										.get(recip);
								recvObj.addEvents(evts);
							}
						}

						// remove the event objects.
						queueOBj.remove(0);
					}

					Thread.sleep(100);
				}
			}
		} catch (InterruptedException e) {
			// this thread is terminated.
		} catch (Exception e) {
			e.printStackTrace();
		}

		ConfigHandler.setEnabled(ConfigHandler.FAX, false);

		// Releases the faxer and the file when the loop ends, whichever way it ended.
		try {
			m_Faxer.TermFax();
			m_faxFile.close();
		} catch (Exception e) {
		}

	}

}
