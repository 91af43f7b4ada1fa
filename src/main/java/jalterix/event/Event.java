package jalterix.event;

import jalterix.Agent;

import java.util.GregorianCalendar;

import tool.PrintfFormat;

/**
 * One controller event as the agent keeps it. The record layout (little-endian):
 * <pre>
 * offset len field
 *   0     4  the controller's own event number
 *   4     2  year
 *   6     1  month (1..12)
 *   7     1  day
 *   8     1  hour
 *   9     1  minute
 *  10     1  second
 *  11     1  severity: 1 information, 2 warning, 3 critical
 *  12   ...  the message text, ASCII, zero-padded to the end of the record
 * </pre>
 * A record is 152 bytes at protocol 3.4 (140 text bytes) and 60 bytes at 3.2 (48 text bytes). A
 * longer buffer (a saved log record) is read for its first 152 bytes.
 */
public class Event {
	static final int MAXSIZE = 152;
	public EventTime evtTime;
	public String evtString;
	/** the event's index in the agent's queue */
	public long index;
	long ctrlIndex;
	byte[] source;

	public static Event getEvent(byte[] record, Agent agent, long index) {
		EventHandler h = agent == null || agent.evtParsing == null
			? EventHandler.plain : agent.evtParsing;
		return h.parse(record, index);
	}

	public long getControllerEvtIndex() {
		return ctrlIndex;
	}

	public byte[] getSourceByte() {
		return source;
	}

	public long getTimeInMillSecs() {
		return new GregorianCalendar(evtTime.year, evtTime.month - 1,
			evtTime.day, evtTime.hour, evtTime.minute, evtTime.second)
			.getTimeInMillis();
	}

	public String toString() {
		PrintfFormat f = new PrintfFormat("%02d");
		return index + " " + evtTime.year + "-" + f.sprintf(evtTime.month) +
			"-" + f.sprintf(evtTime.day) + " " + f.sprintf(evtTime.hour) + ":" +
			f.sprintf(evtTime.minute) + ":" + f.sprintf(evtTime.second) + " " +
			evtString;
	}
}
