/*
 * Drains notifications queued by the receiver, sleeping 2 seconds whenever the queue is empty, and
 * acts on the opcode at offset 4. A new-event notice makes it pull the agent's events into the
 * observable's buffer and notify observers. An unlock notice clears the agent's lock flag.
 * Shutdown/reset and controller-down notices close the agent after informing the handler and, when
 * a display exists, the user.
 */
package jalterix;

import java.awt.GraphicsEnvironment;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import tool.Tool;

public class NotifyHandleThread implements Runnable {
	List notifyBuf;
	Agent agent;
	EventObservable evtObservable;
	public List evtList = new LinkedList();

	public NotifyHandleThread(Agent a, List notifyBuf, EventObservable eObs) {
		agent = a;
		this.notifyBuf = notifyBuf;
		evtObservable = eObs;
	}

	public void handleNotify(byte[] data) {
		int opCode = Tool.getInt(data, 4, 2);
		switch (opCode) {
		case 0x34: //New event
			{
				System.out.println("Agent notify: New Event");
				// Stays -1 when no entry matches this device, which makes pulling do nothing.
				// Events are fetched only while observers are registered.
				long nIndex = -1;
				if (evtObservable.countObservers() > 0) {
					// entries of device id (4 bytes) and newest event index (4 bytes)
					int pos = 40;
					while (pos < data.length) {
						if (Tool.getInt(data, pos, 4) == agent.device.deviceID) {
							nIndex = Tool.getLong(data, pos + 4, 4);
							break;
						}
						pos += 8;
					}
					pulling(nIndex);
				}
				break;
			}
		case 0x3B: //Unlock
			agent.HASLOCK = false;
			break;
		case 0x71: //Shutdown/reset
			if (agent.handler != null) {
				agent.handler.notifyCall(opCode, 0);
			}
			System.out.println("Agent notify: shutdown/reset");
			// A server has no display for the dialogs and no device window.
			if (!GraphicsEnvironment.isHeadless())
				JOptionPane.showMessageDialog(null,
					"Please Wait and Reconnect...",
					"Agent Shutdown/Reset Inform!", JOptionPane.PLAIN_MESSAGE);
			if (agent.device.creater != null)
				agent.device.creater.dispose();
			agent.close();
			break;
		case 0x72: //Update
			// The update type is the byte at 44, and the handler receives it before any logging.
			int updateType = Tool.getInt(data, 44, 1);
			if (agent.handler != null) {
				agent.handler.notifyCall(opCode, updateType);
			}
			switch (updateType) {
			case 0x00:
				System.out.println("Agent notify: PAGE_UPDATE update");
				break;
			case 0x01:
				System.out.println("Agent notify: CHANNEL_UPDATE update");
				break;
			case 0x02:
				System.out.println("Agent notify: LDLV_UPDATE update");
				break;
			case 0x03:
				System.out.println(
					"Agent notify: PARTITION_UPDATE update");
				break;
			case 0x04:
				System.out.println("Agent notify: MAPPING_UPDATE update");
				break;
			case 0x05:
				System.out.println("Agent notify: DISK_UPDATE update");
				break;
			case 0x06:
				System.out.println(
					"Agent notify: CONTROLLER_DOWN update");
				if (!GraphicsEnvironment.isHeadless())
					JOptionPane.showMessageDialog(null,
						"Please Check and Reconnect...",
						"Device Down Inform!", JOptionPane.PLAIN_MESSAGE);
				agent.close();
				break;
			}
			break;
		default:
		}
	}

	/**
	 * Fetches from curEvtIndex until it reaches notifyIndex. addSize holds how many events the
	 * last getEvent appended, so curEvtIndex becomes that reply's first index plus the count. For
	 * example, starting from 10 with five events added, it becomes 15 and the loop ends. Observers
	 * are notified once, after all fetches. A failure is printed and leaves the index at its last
	 * value.
	 */
	public synchronized void pulling(long notifyIndex) {
		if ((notifyIndex == -1) || notifyIndex <= agent.curEvtIndex) {
			return;
		}
		long sIndex;
		int addSize = 0;
		try {
			System.out.println("notifyindex:" + notifyIndex);
			while (notifyIndex > agent.curEvtIndex) {
				sIndex = agent.getEvent(agent.curEvtIndex, 4096,
						evtObservable.eventBuf,
						agent.device.deviceID);
				addSize = evtObservable.eventBuf.size() - addSize;
				agent.curEvtIndex = sIndex + addSize;
				addSize = evtObservable.eventBuf.size();
			}
			evtObservable.notifyEvtReady();
		} catch (AgentException ae) {
			ae.printStackTrace();
		}
	}

	public void run() {
		try {
			// close interrupts this thread; the interrupt either ends the loop here or breaks the
			// sleep.
			while (!Thread.currentThread().isInterrupted()) {
				if (notifyBuf.size() == 0) {
					Thread.currentThread().sleep(2000);
					continue;
				}
				byte[] mes = (byte[])notifyBuf.get(0);
				handleNotify(mes);
				// Removed only after handling, so the message stays at the head of the queue while
				// it is processed.
				notifyBuf.remove(mes);
			}
		} catch (InterruptedException ie) {
			System.out.println("Notify Thread stop");
		}
	}
}
