package jalterix.event;

import jalterix.Device;

import tool.Tool;

/** Reads event records (layout in Event) into Events for one controller. */
public class EventHandler {
	static final String[] SEVERITIES = {"Information", "Warning", "Critical"};
	/** the handler for agents that serve no Device */
	static EventHandler plain = new EventHandler(null);
	Device device;
	String[] severityNames = SEVERITIES;

	public EventHandler(Device d) {
		device = d;
	}

	/** Names severities 1..3 in the event text; null keeps the defaults. */
	public void init(String[] names) {
		severityNames = names == null ? SEVERITIES : names;
	}

	Event parse(byte[] record, long index) {
		Event e = new Event();
		int len = Math.min(record.length, Event.MAXSIZE);
		e.source = Tool.getByte(record, 0, len);
		e.index = index;
		e.ctrlIndex = Tool.getLong(record, 0, 4);
		int severity = record[11];
		e.evtTime = new EventTime(Tool.getInt(record, 4, 2), record[6], record[7],
			record[8], record[9], record[10], severity);
		int end = 12;
		while (end < len && record[end] != 0) {
			end++;
		}
		String text = new String(record, 12, end - 12);
		e.evtString = severityNames[severity - 1] + ": " + text;
		return e;
	}
}
