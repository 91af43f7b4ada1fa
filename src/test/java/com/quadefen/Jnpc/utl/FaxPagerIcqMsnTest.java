/*
 * Runs the Fax, Pager, Icq2k and Msn services as threads and checks what they print, by sending
 * System.out into a buffer for each test. Configuration is installed before each service is built
 * by replacing NpcMain's static m_cfgHandler through reflection. Events are made with a fixed date
 * and a chosen severity, then handed to eventsNotify, and config changes to updateNotify as key,
 * new value, old value. After each test the service is interrupted and joined, stdout is restored
 * and faxfile is deleted.
 */
package com.quadefen.Jnpc.utl;

import static org.junit.Assert.*;

import com.quadefen.Jnpc.NpcMain;
import jalterix.event.Event;
import jalterix.event.EventTime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rath.msnm.MSNMessenger;

/** The services run through the stand-ins in stubs/, whose output goes to stdout. */
public class FaxPagerIcqMsnTest {
	PrintStream sysOut = System.out;
	/**
	 * Everything printed during the test collects here; await and the assertions read it as a
	 * whole.
	 */
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	/**
	 * The service started by start, which stop interrupts.
	 */
	ServiceBase svc;

	@Before public void capture() { System.setOut(new PrintStream(buf, true)); }

	@After public void stop() throws Exception {
		// Joins for at most 5 seconds, so a service that does not end is not waited on further.
		if (svc != null) { svc.interrupt(); svc.join(5000); }
		System.setOut(sysOut);
		new File("faxfile").delete();
	}

	/**
	 * Takes alternating key and value arguments and replaces the whole handler, so keys from an
	 * earlier test do not carry over.
	 */
	static void config(String... kv) throws Exception {
		ConfigHandler c = new ConfigHandler();
		for (int i = 0; i < kv.length; i += 2)
			c.setProperty(kv[i], kv[i + 1]);
		Field f = NpcMain.class.getDeclaredField("m_cfgHandler");
		f.setAccessible(true);
		// The field is static, hence null as the target.
		f.set(null, c);
	}

	static ArrayList events(Object... sevText) {
		ArrayList l = new ArrayList();
		for (int i = 0; i < sevText.length; i += 2) {
			Event e = new Event();
			// The first of each pair is passed as EventTime's last argument, the severity;
			// events(1, "a", 3, "b") gives two events.
			e.evtTime = new EventTime(2024, 5, 6, 7, 8, 9, (Integer) sevText[i]);
			e.evtString = (String) sevText[i + 1];
			l.add(e);
		}
		return l;
	}

	void await(String s) throws Exception {
		// Waits at most 150 times 100 ms, about 15 seconds; on failure the message is the whole
		// captured output.
		for (int i = 0; i < 150 && !buf.toString().contains(s); i++)
			Thread.sleep(100);
		assertTrue(buf.toString(), buf.toString().contains(s));
	}

	ServiceBase start(ServiceBase s) {
		// initialize must succeed before the service is recorded for cleanup; the service is
		// returned so a call can follow.
		assertTrue(s.initialize());
		return svc = s;
	}

	/**
	 * Event a (severity 1) is below FAX_SEVERITY 2 and goes to nobody; the first recipient, at
	 * severity 3, gets only b and d, and the second has an empty number, so its send fails.
	 */
	@Test public void faxCollectsPerRecipientAndLogsFailedSend() throws Exception {
		config("FAX_SEVERITY", "2", "FAX_MAXCONUT", "2", "FAX_DEVICE", "ttyS1",
			"FAX_RECIPIENT1", "0,,5550100,3", "FAX_RECIPIENT2", ",,2");
		start(new Fax()).eventsNotify(7, events(1, "a", 3, "b", 2, "c", 3, "d"));
		await("FAX ttyS1 to 0,,5550100:\nID 7, b\nID 7, d\n");
		await("Fax to , failed!");
		assertFalse(buf.toString().contains("ID 7, a"));
	}

	@Test public void faxCleanupClosesTheFaxFile() throws Exception {
		config("FAX_DEVICE", "ttyS1", "FAX_RECIPIENT1", "0,,5550100,1");
		start(new Fax());
		Thread.sleep(300);
		svc.cleanup();
		String fax = new File("faxfile").getCanonicalPath();
		// Lists this process's open descriptors through /proc, so the check works only on Linux.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(fax, fd.getCanonicalPath());
	}

	@Test public void pagerPagesEachRecipientItsEventsOnce() throws Exception {
		config("PAGER_DEVICE", "ttyS1", "PAGER_RECIPIENT1", "0,,111,1", "PAGER_RECIPIENT2", "0,,222,3");
		start(new Pager()).eventsNotify(3, events(3, "a", 1, "b", 2, "c", 3, "d"));
		String a = "PAGER ttyS1:\nID 3, a\r\n\n", d = a.replace(", a", ", d");
		// One page per event and recipient in event order: a (3) goes to both, b and c only to the
		// first (severity 1), d to both, six pages in all.
		await(a + a + a.replace(", a", ", b") + a.replace(", a", ", c") + d + d);
		assertEquals(6, buf.toString().split("PAGER ttyS1").length - 1);
	}

	@Test public void pagerCleanupEndsItsThreadCleanly() throws Exception {
		config("PAGER_DEVICE", "ttyS1", "PAGER_RECIPIENT1", "0,,111,1");
		Throwable[] err = { null };
		start(new Pager()).setUncaughtExceptionHandler((t, e) -> err[0] = e);
		Thread.sleep(300);
		svc.cleanup();
		svc.join(5000);
		// Thread.interrupted tests the test thread's own flag, so cleanup must not have
		// interrupted the caller.
		assertFalse(Thread.interrupted() || svc.isAlive());
		assertNull(err[0]);
	}

	@Test public void icqSendsPerRecipientAndLogsInAgainOnNewNumber() throws Exception {
		config("ICQ_NUMBER", "1001", "ICQ_PASSWORD", "pw",
			"ICQ_RECIPIENT1", "2002,3", "ICQ_RECIPIENT2", "3003,1");
		start(new Icq2k()).eventsNotify(5, events(1, "a", 3, "b"));
		// 2002 at severity 3 gets only b; 3003 at severity 1 gets both events.
		await("ICQ message from 1001 to 2002:\nID 5, b\r\n\n");
		await("ICQ message from 1001 to 3003:\nID 5, a\r\nID 5, b\r\n");
		// Changing ICQ_NUMBER makes the service log the old number out and the new one in.
		svc.updateNotify("ICQ_NUMBER", "1002", "1001");
		await("ICQ 1001 logged out");
		await("ICQ 1002 logged in");
	}

	@Test public void icqEmptyNumberFailsAndRefusedLoginEnds() throws Exception {
		config("ICQ_NUMBER", "", "ICQ_RECIPIENT1", "2002,1");
		assertFalse(new Icq2k().initialize());
		config("ICQ_NUMBER", "1001", "ICQ_PASSWORD", "", "ICQ_RECIPIENT1", "2002,1");
		Icq2k icq = new Icq2k();
		// One retry is enough, so the refused login ends the thread well within the 15 second
		// join.
		icq.RETRY_COUNT = 1;
		start(icq).join(15000);
		assertFalse(icq.isAlive());
		await("ICQ has failed after retrying 1 times");
	}

	@Test public void msnSessionsFollowRecipients() throws Exception {
		config("MSN_USERNAME", "npc@x", "MSN_PASSWORD", "pw",
			"MSN_RECIPIENT1", "a@x,1", "MSN_RECIPIENT2", "b@x,3");
		start(new Msn());
		await("MSN session with b@x opened");
		svc.eventsNotify(9, events(1, "a", 3, "b"));
		await("MSN message from npc@x to a@x:\nID 9, a\r\nID 9, b\r\n");
		await("MSN message from npc@x to b@x:\nID 9, b\r\n\n");
		// Replacing recipient b with c closes b's session and opens one for c; clearing recipient
		// 1 below closes a's session, so the last event goes to c only.
		svc.updateNotify("MSN_RECIPIENT2", "c@x,3", "b@x,3");
		await("MSN session with b@x closed");
		await("MSN session with c@x opened");
		svc.updateNotify("MSN_RECIPIENT1", "", "a@x,1");
		await("MSN session with a@x closed");
		svc.eventsNotify(9, events(3, "c"));
		await("MSN message from npc@x to c@x:\nID 9, c\r\n");
	}

	@Test public void msnRefusedLoginEnds() throws Exception {
		config("MSN_USERNAME", "npc@x", "MSN_PASSWORD", "", "MSN_RECIPIENT1", "a@x,1");
		// RETRY_TIME is static, so it is set back to 10 before the assertions to keep other tests
		// unaffected.
		Msn.RETRY_TIME = 0;
		start(new Msn()).join(5000);
		Msn.RETRY_TIME = 10;
		assertFalse(svc.isAlive());
		await("MSN login err.911 - Authentication failed");
		await("MSN has failed after retrying 5 times");
	}

	@Test public void msnRetryWaitsForTheLoginAnswer() throws Exception {
		config("MSN_USERNAME", "npc@x", "MSN_PASSWORD", "pw", "MSN_RECIPIENT1", "a@x,1");
		Msn m = new Msn();
		// Each login answers 200 ms later on another thread, the first time with an empty password
		// so it is refused; the retry must wait for that answer before trying again.
		m.msnm = new MSNMessenger("", "") { // answers 200 ms late, the first time with err.911
			int n;
			public void login(String u, String p) {
				String pw = n++ == 0 ? "" : p;
				new Thread(() -> {
					try { Thread.sleep(200); } catch (InterruptedException e) { }
					super.login(u, pw);
				}).start();
			}
		};
		Msn.RETRY_TIME = 0;
		start(m);
		await("MSN login completed");
		Msn.RETRY_TIME = 10;
		await("MSN module start...");
	}

	@Test public void msnStoppedBeforeItsSessionsEnds() throws Exception {
		config("MSN_USERNAME", "npc@x", "MSN_PASSWORD", "pw", "MSN_RECIPIENT1", "a@x,1");
		start(new Msn());
		await("MSN login completed");
		svc.cleanup();
		svc.join(3000);
		assertFalse(svc.isAlive());
	}

	@Test public void msnSessionsAfterNewPasswordOrClearedBeforeStart() throws Exception {
		config("MSN_USERNAME", "npc@x", "MSN_PASSWORD", "pw", "MSN_RECIPIENT1", "a@x,1", "MSN_RECIPIENT2", "b@x,1");
		start(new Msn());
		// Clearing a recipient right after start must return 0; the password change later must
		// still leave a session that delivers.
		assertEquals(0, svc.updateNotify("MSN_RECIPIENT2", "", "b@x,1"));
		await("MSN module start...");
		svc.updateNotify("MSN_PASSWORD", "pw2", "pw");
		svc.eventsNotify(9, events(1, "a"));
		await("MSN message from npc@x to a@x:\nID 9, a");
	}

	@Test public void msnSendLoopLetsEventsIn() throws Exception {
		config("MSN_USERNAME", "npc@x", "MSN_PASSWORD", "pw", "MSN_RECIPIENT1", "a@x,1");
		start(new Msn());
		await("MSN module start...");
		long waited = 0;
		for (int i = 0; i < 10; i++, Thread.sleep(20)) {
			long t = System.nanoTime();
			svc.eventsNotify(9, events(1, "e" + i));
			waited += System.nanoTime() - t;
		}
		// Ten calls 20 ms apart must spend under one second in total in the caller, so
		// eventsNotify must not wait for the sending loop.
		assertTrue(waited / 1000000 + " ms", waited < 1000000000);
	}
}
