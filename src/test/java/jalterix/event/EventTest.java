/*
 * Builds event records by hand and checks that Event.getEvent reads number, time, severity and
 * text back, including from a saved log record with trailing bytes. record() puts a 4-byte number
 * at 0, a 2-byte year at 4, then month, day, hour, minute, second and severity in bytes 6 to 11,
 * and the text from byte 12, cut to size minus 12.
 */
package jalterix.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import tool.Tool;

public class EventTest {
	static byte[] record(int size, int number, int second, int severity, String text) {
		byte[] r = new byte[size];
		Tool.setValue(r, number, 0, 4);
		Tool.setValue(r, 2024, 4, 2);
		r[6] = 2;
		r[7] = 29;
		r[8] = 23;
		r[9] = 59;
		r[10] = (byte) second;
		r[11] = (byte) severity;
		System.arraycopy(text.getBytes(), 0, r, 12, Math.min(text.length(), size - 12));
		return r;
	}

	@Test
	public void savedRecordReadsBackAsTheEvent() {
		// DeviceHandler's log record: the 152-byte record, its index and a CRC
		byte[] saved = new byte[160];
		System.arraycopy(record(152, 41, 7, 3, "Disk 2 failed"), 0, saved, 0, 152);
		Tool.setValue(saved, 12, 152, 4);
		Tool.setValue(saved, 0xdeadbeefL, 156, 4);
		Event e = Event.getEvent(saved, null, 12);
		assertEquals(152, e.getSourceByte().length);
		assertEquals(12, e.index);
		assertEquals(41, e.getControllerEvtIndex());
		assertEquals(3, e.evtTime.severity);
		assertEquals("Critical: Disk 2 failed", e.evtString);
		assertEquals("12 2024-02-29 23:59:07 Critical: Disk 2 failed", e.toString());
		Event later = Event.getEvent(record(152, 40, 8, 1, "x"), null, 13);
		// The two records differ only by their second, 7 against 8, so their times are 1000 ms
		// apart.
		assertEquals(1000, later.getTimeInMillSecs() - e.getTimeInMillSecs());
	}
}
