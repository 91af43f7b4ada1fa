package jalterix.event;

/** When an event happened and how grave it is (severity 1 information, 2 warning, 3 critical). */
public class EventTime {
	public int year, month, day, hour, minute, second, severity;

	public EventTime(int year, int month, int day, int hour, int minute,
		int second, int severity) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		this.severity = severity;
	}
}
