/*
 * Checks the SNMP trap, email, broadcast and log mail senders against receivers played on
 * loopback: a UDP socket whose packets are decoded as BER, a small SMTP server that records each
 * line the client sends, and a UDP socket that answers portmapper and rwall calls. Config text is
 * parsed into a ConfigHandler that replaces NpcMain's static m_cfgHandler through reflection. Each
 * test points the service's port field at its receiver before initialize or before the first send.
 */
package com.quadefen.Jnpc.utl;

import static org.junit.Assert.*;

import com.quadefen.Jnpc.NpcMain;
import jalterix.event.Event;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;

import org.junit.After;
import org.junit.Test;

/** Each notification service against a receiver played on a loopback socket. */
public class NotifyServicesTest {
	ServerSocket smtp;
	Thread srv;
	/**
	 * A StringBuffer, since the server thread appends while the test thread reads.
	 */
	StringBuffer mail = new StringBuffer();

	static void cfg(String text) throws Exception {
		ConfigHandler c = new ConfigHandler();
		c.load(new StringReader(text));
		java.lang.reflect.Field f = NpcMain.class.getDeclaredField("m_cfgHandler");
		f.setAccessible(true);
		f.set(null, c);
	}

	/** A tiny SMTP server: records the client's CRLF lines, "|" after each. */
	int smtpServer() throws IOException {
		// Port 0 on loopback only, with a backlog of 5, so tests never clash on a fixed port.
		smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		srv = new Thread(() -> {
			try {
				// Serves one connection at a time; the loop ends when closing smtp makes accept
				// throw, caught below.
				while (true) try (Socket s = smtp.accept()) {
					// CRLF as delimiter makes each token one client line; an empty line becomes an
					// empty token, which is why the expected mail has "||".
					Scanner in = new Scanner(s.getInputStream()).useDelimiter("\r\n");
					Writer out = new OutputStreamWriter(s.getOutputStream());
					out.write("220 fake\r\n");
					out.flush();
					boolean data = false;
					for (String l; in.hasNext(); out.flush()) {
						mail.append(l = in.next()).append('|');
						// Inside DATA, lines are recorded without a reply until the single ".",
						// which is answered 250.
						if (data) {
							if (l.equals(".")) {
								data = false;
								out.write("250 queued\r\n");
							}
						} else if (l.equals("DATA")) {
							data = true;
							out.write("354 go\r\n");
						} else
							out.write(l.equals("quit") ? "221 bye\r\n" : "250 ok\r\n");
					}
				}
			} catch (IOException e) {
			}
		});
		srv.start();
		return smtp.getLocalPort();
	}

	void await(String s, int n) throws InterruptedException {
		// Stops once s occurs at least n times or after about 5 seconds; it asserts nothing, so
		// the caller's check decides. s is a regular expression.
		for (int i = 0; i < 100 && mail.toString().split(s, -1).length <= n; i++)
			Thread.sleep(50);
	}

	@After
	public void stop() throws Exception {
		if (smtp != null) {
			// Closing the socket ends the server thread, which is then joined.
			smtp.close();
			srv.join(5000);
		}
	}

	/** Flattens the primitive BER fields in order: tag, then content bytes. */
	static void ber(ByteBuffer b, int end, List<Object> out) {
		while (b.position() < end) {
			// Tags are read as single bytes, so only low tag numbers are handled.
			int tag = b.get() & 0xff, len = b.get() & 0xff;
			// A long-form length byte has bit 7 set and its low bits count the length bytes that
			// follow, for example 0x82 0x01 0x2C gives 300.
			if (len > 127)
				for (int n = len & 127, i = len = 0; i < n; i++)
					len = len << 8 | b.get() & 0xff;
			// A constructed element (bit 0x20) is entered rather than kept, so the message's
			// SEQUENCE and PDU headers vanish and out alternates tag, content.
			if ((tag & 0x20) != 0) {
				ber(b, b.position() + len, out);
				continue;
			}
			byte[] v = new byte[len];
			b.get(v);
			out.add(tag);
			out.add(v);
		}
	}

	static long num(Object v) {
		// BER integers are big-endian two's complement, which is the form this BigInteger
		// constructor reads.
		return new BigInteger((byte[]) v).longValue();
	}

	@Test
	public void snmpTrapIsDecodable() throws Exception {
		cfg("SNMP_SEVERITY=1\nSNMP_RECIPIENT1=127.0.0.1,2\nSNMP_COMMUNITY=pub\n"
			+ "SNMP_CHANGE_NON_PRINTABLE_CHARACTER=1\nSNMP_LOCAL_HOST=10.200.0.1\n"
			+ "SNMP_SPECIFIC_TRAP_ID=300\nSNMP_ENTERPRISE_OID=1.3.6.1.4.1.1714\n"
			+ "SNMP_VARIABLE_OID=1.3.6.1.4.1.1714.1.2.3.1.1\n");
		try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			rx.setSoTimeout(5000);
			SnmpTrap s = new SnmpTrap();
			// Sends the trap to rx instead of the usual trap port.
			s.SNMAP_TRAP_PORT = rx.getLocalPort();
			long t0 = System.currentTimeMillis();
			assertTrue(s.initialize());
			// The 300 ms pause must show as at least 25 hundredths of a second of uptime in the
			// trap's TimeTicks.
			Thread.sleep(300);
			// low (severity 1) is below the recipient's severity 2 and is not sent; the tab in the
			// other text must become a dot, since non-printable characters are to be changed.
			s.eventsNotify(7, FaxPagerIcqMsnTest.events(1, "low", 3, "disk\tfail"));
			DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
			rx.receive(p);
			long ms = System.currentTimeMillis() - t0;
			s.cleanup();
			List<Object> f = new ArrayList<>();
			ber(ByteBuffer.wrap(p.getData(), 0, p.getLength()), p.getLength(), f);
			// f alternates tag and content: 1 version, 3 community, 5 enterprise OID, 6 and 7
			// IpAddress tag and agent address, 9 generic trap, 11 specific trap, 12 and 13
			// TimeTicks tag and uptime, 15 variable OID, 17 its value.
			assertEquals(0, num(f.get(1)));
			assertEquals("pub", new String((byte[]) f.get(3)));
			assertEquals("2b060104018d32", hex(f.get(5)));
			assertEquals(0x40, f.get(6));
			assertArrayEquals(new byte[] {10, (byte) 200, 0, 1}, (byte[]) f.get(7));
			assertEquals(6, num(f.get(9)));
			assertEquals(300, num(f.get(11)));
			assertEquals(0x43, f.get(12));
			long ticks = num(f.get(13));
			// Ticks are hundredths of a second, so uptime counted from around initialize cannot
			// exceed the time measured since t0.
			assertTrue(ticks + " ticks in " + ms + " ms", ticks >= 25 && ticks * 10 <= ms);
			assertEquals("2b060104018d320102030101", hex(f.get(15)));
			assertEquals("ID 7, disk.fail", new String((byte[]) f.get(17)));
		}
	}

	static String hex(Object v) {
		// Zero-padded to two digits per byte, so leading zero bytes survive the BigInteger
		// conversion.
		return String.format("%0" + 2 * ((byte[]) v).length + "x", new BigInteger(1, (byte[]) v));
	}

	@Test
	public void emailOneMailPerSeverityLevel() throws Exception {
		int port = smtpServer();
		cfg("EMAIL_SEVERITY=1\nEMAIL_SMTP_SERVER=127.0.0.1\nEMAIL_SENDER_MAIL_BOX=npc@x\n"
			+ "EMAIL_SUBJECT=RAID Event\nEMAIL_RECIPIENT1=one@x,1\nEMAIL_RECIPIENT2=three@x,3\n");
		Email e = new Email();
		e.m_portSmtp = port;
		assertTrue(e.initialize());
		e.eventsNotify(5, FaxPagerIcqMsnTest.events(1, "a", 3, "c"));
		// Three sessions, one per severity level 1 to 3; level 2 has no recipient, so its session
		// is only HELO and quit.
		await("quit", 3);
		e.cleanup();
		assertEquals("HELO jnpc|MAIL FROM: <npc@x>|RCPT TO: <one@x>|DATA|Subject: RAID Event|||"
			+ "ID 5, a|ID 5, c||.|quit|HELO jnpc|quit|HELO jnpc|MAIL FROM: <npc@x>|"
			+ "RCPT TO: <three@x>|DATA|Subject: RAID Event|||ID 5, c||.|quit|", mail.toString());
		stop();
		Email down = new Email();
		down.m_portSmtp = port;
		// With the server closed, initialize returns false once nothing listens on the port.
		assertFalse(down.initialize());
	}

	/** The server takes the connection and never answers: later events and cleanup still return. */
	@Test(timeout = 5000)
	public void emailSilentServerBlocksNoCaller() throws Exception {
		// The system completes the connection within the backlog but nothing ever reads or greets,
		// and the 5 second timeout fails the test if eventsNotify or cleanup blocks.
		try (ServerSocket mute = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			cfg("EMAIL_SEVERITY=1\nEMAIL_SMTP_SERVER=127.0.0.1\nEMAIL_SENDER_MAIL_BOX=npc@x\nEMAIL_RECIPIENT1=one@x,1\n");
			Email e = new Email();
			e.m_portSmtp = mute.getLocalPort();
			assertTrue(e.initialize());
			e.eventsNotify(5, FaxPagerIcqMsnTest.events(1, "a"));
			Thread.sleep(500);
			e.eventsNotify(5, FaxPagerIcqMsnTest.events(1, "b"));
			e.cleanup();
		}
	}

	@Test
	public void broadcastAsksPortmapperThenCallsRwall() throws Exception {
		cfg("BROADCAST_SEVERITY=1\nBROADCAST_RECIPIENT1=127.0.0.1,1\nBROADCAST_RECIPIENT2=127.0.0.1,3\n");
		try (DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			rx.setSoTimeout(5000);
			Broadcast b = new Broadcast();
			b.PORTMAP_PORT = rx.getLocalPort();
			b.initialize();
			b.eventsNotify(1, FaxPagerIcqMsnTest.events(3, "disk failed"));
			// portmapper GETPORT (rwall's port), rwall, then GETPORT for a host without rwall (0)
			int[][] calls = {{100000, 3, 100008}, {100008, 2, 11}, {100000, 3, 100008}};
			String text = null;
			for (int i = 0; i < 3; i++) {
				DatagramPacket p = new DatagramPacket(new byte[600], 600);
				rx.receive(p);
				ByteBuffer q = ByteBuffer.wrap(p.getData());
				assertArrayEquals(calls[i], new int[] {q.getInt(12), q.getInt(20), q.getInt(40)});
				if (i == 1)
					text = new String(p.getData(), 44, 11);
				// The reply echoes the call's id with message type 1 and zeros for accepted
				// success; the GETPORT result at 24 is rx's own port the first time, so the rwall
				// call comes back here, and 0 the third time.
				ByteBuffer r = ByteBuffer.allocate(28).putInt(q.getInt(0)).putInt(1);
				r.putInt(24, i == 0 ? rx.getLocalPort() : 0);
				// The rwall reply is sent without a result word, 24 bytes.
				rx.send(new DatagramPacket(r.array(), i == 1 ? 24 : 28, p.getSocketAddress()));
			}
			// Gives the queue up to 2 seconds to drain before cleanup.
			for (int i = 0; i < 100 && b.getQueueObj().size() > 0; i++)
				Thread.sleep(20);
			b.cleanup();
			assertEquals("disk failed", text);
		}
	}

	@Test
	public void jnpcLogMailsItsFile() throws Exception {
		int port = smtpServer();
		File f = File.createTempFile("jnpclog", ".txt");
		f.deleteOnExit();
		cfg("LOG_SMTP=127.0.0.1\nLOG_SENDER_MAIL_BOX=npc@x\nLOG_RECEIVER=admin@x\nLOG_SEND_PERIOD=0\n");
		JnpcLog log = new JnpcLog(f.getPath());
		// A send period of 0 makes initalize return false; 1 makes it succeed, and removing
		// LOG_SMTP at the end makes it fail again.
		assertFalse(log.initalize());
		NpcMain.cfgHandler().setProperty("LOG_SEND_PERIOD", "1");
		assertTrue(log.initalize());
		log.write2Log("a log line");
		// The port is set after initalize and before startMailSocket, which opens the connection.
		log.m_portSmtp = port;
		assertTrue(log.startMailSocket());
		log.sendJnpcLogMail();
		log.closeMailSocket();
		log.closeJnpcLog();
		await("quit", 1);
		assertEquals("HELO jnpc|MAIL FROM: <npc@x>|RCPT TO: <admin@x>|DATA|Subject: Jnpc log|||"
			+ "a log line||.|quit|", mail.toString());
		NpcMain.cfgHandler().remove("LOG_SMTP");
		assertFalse(new JnpcLog(f.getPath()).initalize());
	}

	@Test
	public void severityRulesAndRecipientUpdates() throws Exception {
		cfg("EMAIL_SEVERITY=2\nEMAIL_RECIPIENT1=a@x,1\nEMAIL_RECIPIENT2=b@x\n");
		Email e = new Email();
		assertTrue(e.getRecipAndSeverity("EMAIL", "EMAIL_RECIPIENT"));
		// Arguments are key, new value, old value; position 3 with no old value is appended,
		// position 1 is replaced, and clearing position 2 removes b, leaving [z, c].
		e.updateNotify("EMAIL_RECIPIENT3", "c@x,3", null);
		e.updateNotify("EMAIL_RECIPIENT1", "z@x,2", "a@x,1");
		e.updateNotify("EMAIL_RECIPIENT2", "", "b@x");
		assertEquals("[z@x, c@x][2, 3]", "" + e.m_vRecipient + e.m_vSeverity);
		// low is below EMAIL_SEVERITY 2 and mid below the raised 3, so the queue holds only the
		// list from the first call, with high alone.
		e.eventsNotify(1, FaxPagerIcqMsnTest.events(1, "low", 3, "high"));
		e.updateNotify("EMAIL_SEVERITY", "3", "2");
		e.eventsNotify(1, FaxPagerIcqMsnTest.events(2, "mid"));
		assertEquals(1, e.getQueueObj().size());
		assertEquals("high", ((Event) ((List) e.getQueueObj().get(0)).get(0)).evtString);
		assertEquals(1, ((List) e.getQueueObj().get(0)).size());
		// clearing a position past the end changes nothing; no comma or no severity gives severity 0
		e.updateNotify("EMAIL_RECIPIENT5", "", null);
		e.updateNotify("EMAIL_RECIPIENT1", "y@x,", "z@x,2");
		// After b's removal position 3 lands past the two entries left, so b@x is appended third.
		e.updateNotify("EMAIL_RECIPIENT3", "b@x", null);
		assertEquals("[y@x, c@x, b@x][0, 3, 0]", "" + e.m_vRecipient + e.m_vSeverity);
	}
}
