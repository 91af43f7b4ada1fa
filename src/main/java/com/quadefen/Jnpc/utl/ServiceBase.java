/*
 * Runs a notification service as a daemon thread that receives device events and keeps the
 * per-service settings it reads from configuration. The constructor loads the service's minimum
 * severity from the key "<service>_SEVERITY". eventsNotify filters each incoming batch by that
 * threshold, appends the surviving list to a queue and passes it to the subclass hook; the
 * subclass thread drains the queue through getQueueObj, locking on the queue object.
 * getRecipAndSeverity fills two parallel recipient and severity lists from numbered keys, and
 * updateNotify keeps them in step on configuration changes before handing the change to
 * UpdateNotifyProc.
 */
package com.quadefen.Jnpc.utl;

import jalterix.event.Event;

import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;

public abstract class ServiceBase extends Thread
{
	/**
	 * Holds one ArrayList of events per accepted batch, oldest first; every access locks on this
	 * list, which is shared with the subclass thread through getQueueObj.
	 */
	private ArrayList   m_Queue = new ArrayList();
	/**
	 * Only the last caller's device id is kept; queued lists carry no id of their own.
	 */
	int	m_nDeviceId = 0;
    String m_strService = "";
    int  m_severity = 0;
    /**
     * Parallel to m_vSeverity: index i holds a recipient and the minimum severity that recipient
     * gets.
     */
    ArrayList m_vRecipient = null;
	ArrayList m_vSeverity = null;
	
	public ServiceBase(String serviceName)
	{
	    m_strService = serviceName;
        m_severity = NpcMain.cfgHandler().LoadIntKey(m_strService + "_SEVERITY");
		setDaemon(true);
		
	}
	
    protected abstract void EvtNotifyProc(int deviceId, ArrayList events)	;
    
	public void changeSeverity(int newSeverity) {
		m_severity = newSeverity;
	}
	
	protected void cleanUp() {
        NpcMain.removeService(m_strService);
    }
    
	public abstract void cleanup();
    
    protected void clearQueue()
    {
    	synchronized(m_Queue) {
    	    m_Queue.clear();
    	}
    }
    
    /**
     * A threshold of 1 passes every event; otherwise only events with severity >= threshold pass,
     * e.g. threshold 3 keeps severities 3 and 5 from 2, 3, 5. A batch left empty is neither queued
     * nor passed to EvtNotifyProc.
     */
    public synchronized void eventsNotify(int deviceId, ArrayList events)
    {
    	m_nDeviceId = deviceId;
    	ArrayList evtList = new ArrayList();
    	if (m_severity != 1) {
	    	for (int i = 0; i < events.size(); i++) {
	    		Event evt = (Event)events.get(i);
	    		if (evt.evtTime.severity >= m_severity) {
					evtList.add(evt);
	    		}
	    	}
    	} else {
    		evtList.addAll(events);
    	}
    	if ((evtList.size() > 0)) {
    		synchronized(m_Queue) {
	    	    m_Queue.add(evtList);
	    	}
    		EvtNotifyProc(deviceId, evtList);
    	}
    }
    
    protected ArrayList getQueueObj()
    {
        return m_Queue;        
    }

	/**
	 * Reads strRecipt+"1", +"2", ... and stops at the first missing key, so keys 1, 2 and 4 yield
	 * two recipients. "host,3" gives recipient "host" with severity 3; "host" or "host," gives
	 * severity 0. A non-numeric severity logs and returns false with the lists partly filled; no
	 * recipients also returns false.
	 */
	protected boolean getRecipAndSeverity(String strService, String strRecipt) {
		boolean bRet = true;
		int i = 0;
		Integer nSeverity;
		m_vRecipient = new ArrayList();
		m_vSeverity = new ArrayList();
		
		while ( true ) {
			String value = NpcMain.cfgHandler().getProperty(strRecipt + (i+1));
			if (value == null) {
				break;
			}
			
			int idx = value.lastIndexOf(",");
			if ( idx ==  -1) {
				m_vSeverity.add(new Integer("0"));
				m_vRecipient.add(value);
			} else {
				String severity = value.substring(idx+1);
				if (severity.length() == 0) {
					m_vSeverity.add(new Integer("0"));
				} else {
				    try {
				        nSeverity = new Integer(severity);
				    } catch (java.lang.NumberFormatException e) {
						NpcMain.writeLog(strService + ": recipient" + i + " severity type error");
						return false;
				    }
					m_vSeverity.add(nSeverity);
				}
				m_vRecipient.add(value.substring(0, idx));
			}
			i++;
		}
		if ( m_vRecipient.size() == 0 ) {
			NpcMain.writeLog(strService + ": no recipient value is exist!");
			bRet = false;
		}
		return bRet;
	}
	
    public abstract boolean initialize();
    
    public String toString()
    {
        return "Jnpc " + m_strService + " module";
    }

    /**
     * The prefix up to the first underscore is dropped, so "SNMP_RECIPIENT2" addresses list
     * position 2, counted from 1. A key without an underscore returns -1 and never reaches
     * UpdateNotifyProc.
     */
    public int updateNotify( String key, String value, String oldValue)
    {
		int nPos=-1;
		String strVariable;
		
		nPos = key.indexOf("_");
		if ( nPos == -1 ) {
			return -1;
		}
		
		strVariable = key.substring(nPos + 1);
		int idx = value.lastIndexOf(",");
		// As in getRecipAndSeverity: no comma, or nothing after the last comma, gives severity 0.
		String recipient = idx == -1 ? value : value.substring(0, idx);
		String severity = idx == -1 ? "" : value.substring(idx+1);

		if ( strVariable.regionMatches(0, "RECIPIENT" , 0, "RECIPIENT".length()) ) {
			int listIndex=0;
			Integer nSeverity; 
			
			listIndex = Integer.parseInt(strVariable.substring("RECIPIENT".length()));
			// A position past the end appends instead of placing at that position; an empty value
			// removes the entry and shifts later ones down, and past the end changes nothing.
			if ( m_vRecipient.size() < listIndex && value.length() != 0 ) {
				if (severity.length() == 0) {
					m_vSeverity.add(new Integer("0"));
				} else {
				    try {
				        nSeverity = new Integer(severity);
				    } catch (java.lang.NumberFormatException e) {
					return -1;
				    }
					m_vSeverity.add(nSeverity);
				}
				m_vRecipient.add(recipient);
			}
			else if ( value.length() !=0 ) {
				// Unlike the append branch, a non-numeric severity here throws
				// NumberFormatException out of this method instead of returning -1.
				nSeverity = new Integer(severity.length() == 0 ? "0" : severity);
				m_vRecipient.set(listIndex-1, recipient);
				m_vSeverity.set(listIndex-1, nSeverity);
			}
			else if ( value.length() == 0 && listIndex <= m_vRecipient.size() ) {
				m_vRecipient.remove(listIndex-1);
				m_vSeverity.remove(listIndex-1);            
			}
		}
		else if ( strVariable.compareTo("SEVERITY") == 0 ) {
			// Changes the threshold that later eventsNotify calls filter with.
			changeSeverity( Integer.parseInt(value) );
        }
        // Runs for every key containing an underscore, including RECIPIENT and SEVERITY keys
        // handled above.
        return UpdateNotifyProc(key, value, oldValue);
    }
    
    protected abstract int UpdateNotifyProc(String key, String value, String oldValue)	;
}
