/*
 * Checks the server's event log, its SNMP traps and its proxy protocol against one agent, with the
 * agent and server each in a JVM of their own, started once for the class. The log holds 160-byte
 * records, so record counts come from the file length, and a record's text sits at 12. Tests run
 * in name order and share agent, server and log: each reads the current count before acting, and
 * the restart tests leave the new processes in the static fields for the tests after them.
 */
package com.quadefen.Jnpc;

import static org.junit.Assert.*;

import com.quadefen.Jnpc.utl.FileConverter;

import jalterix.message.CreateAgentCmd;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import tool.Tool;

/**
 * The server in its own JVM watches the stand-in agent
 * (AGENT_ADDR1=127.0.0.1 and the agent's port), logs to proxy/log/<uid>.log and serves the proxy
 * protocol on 58699.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProxyTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File dir, log;
	static Process agent, agent2, npc;
	static int port, uid;
	/**
	 * Builds each proxy request; logSize reuses its register frame.
	 */
	static CreateAgentCmd cmd = new CreateAgentCmd(false);

	/**
	 * Polls ok every 100 ms for up to secs seconds, then asserts it once more, with what as the
	 * failure message.
	 */
	static void waitFor(String what, int secs, BooleanSupplier ok) throws Exception
	{
		for(int i = 0; i < secs * 10 && !ok.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(what, ok.getAsBoolean());
	}

	/**
	 * True when a server socket can bind p right now; the socket is closed again at once.
	 */
	static boolean free(int p)
	{
		try(ServerSocket s = new ServerSocket(p)) { return true; }
		catch(Exception e) { return false; }
	}

	static void startServer() throws Exception
	{
		// Waits up to 120 seconds until 58699 and 58630 can both be bound, so a new server does
		// not start while a stopped one still holds them.
		waitFor("proxy ports free", 120, () -> free(58699) && free(58630));
		npc = StartStopTest.java(dir, NpcMain.class.getName());
	}

	static void agentSays(String line) throws Exception
	{
		agent.getOutputStream().write((line + "\n").getBytes());
		agent.getOutputStream().flush();
	}

	/**
	 * n records mean a file length of n times 160; waits up to 45 seconds.
	 */
	static void records(int n) throws Exception
	{
		waitFor(n + " records in " + log, 45, () -> log.length() == n * 160);
	}

	static String text(int record) throws Exception
	{
		byte[] b = Files.readAllBytes(log.toPath());
		// The text starts 12 bytes into the record and runs 140 bytes; trim drops the zero
		// padding.
		return new String(b, record * 160 + 12, 140).trim();
	}

	@BeforeClass
	public static void start() throws Exception
	{
		dir = tmp.newFolder();
		port = StartStopTest.freePort();
		// The controller ID that names the log file: the agent port times 100 plus controller 1,
		// so port 40000 gives 4000001.
		uid = port * 100 + 1;
		log = new File(dir, "proxy/log/" + uid + ".log");
		agent = StartStopTest.java(dir, "raidagent.RaidAgent", "" + port);
		FileConverter c = new FileConverter();
		assertTrue(c.ReadBinFile("stubs/config"));
		String text = c.getTextString().replace("AGENT_PORT1=58632", "AGENT_PORT1=" + port)
			.replace("AGENT_CFG_UPDATE_PORT=58634", "AGENT_CFG_UPDATE_PORT=" + StartStopTest.freePort());
		c.ReadInputStream(new ByteArrayInputStream(text.getBytes()));
		c.Write2BinaryFile(dir + "/config");
		startServer();
		// Waits for the first record, the controller's start event, before any test runs.
		records(1);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// agent2 stays null unless servesProxyProtocol has run.
		for(Process p : new Process[] {npc, agent, agent2})
			if(p != null)
				p.destroyForcibly().waitFor();
	}

	/** The agent's events are logged, pings follow; a second start adds only new events. */
	@Test
	public void eventsLoggedAcrossServerRestart() throws Exception
	{
		assertTrue(text(0).startsWith("Controller 1 started"));
		StartStopTest.waitLog(dir, "ping:127.0.0.1:" + uid);
		int n = (int) log.length() / 160;
		// Creating .npcrun makes the server exit, and it must be gone within 10 seconds before the
		// agent raises its next event.
		new File(dir, ".npcrun").createNewFile();
		assertTrue(npc.waitFor(10, TimeUnit.SECONDS));
		// Raised while no server runs, so the restarted server has to pull it on its own.
		agentSays("event 1 while away");
		startServer();
		// Exactly one record more: the restart adds the missed event and repeats none of the n
		// already logged.
		records(n + 1);
		assertEquals("while away", text(n));
		StartStopTest.waitLog(dir, "save new event:" + n);
	}

	/** A new event typed into the agent is pulled, logged and sent as an SNMP trap. */
	@Test
	public void newEventLoggedAndTrapped() throws Exception
	{
		// Waits up to 60 seconds until UDP port 162 can be bound, then listens there on loopback
		// to catch the trap.
		waitFor("trap port free", 60, () -> {
			try { new DatagramSocket(162).close(); return true; }
			catch(Exception e) { return false; }
		});
		try(DatagramSocket trap = new DatagramSocket(162, InetAddress.getLoopbackAddress()))
		{
			trap.setSoTimeout(10000);
			int n = (int) log.length() / 160;
			agentSays("event 3 disk 2 failed");
			records(n + 1);
			assertEquals("disk 2 failed", text(n));
			DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
			trap.receive(p);
			// Severity 3 is named Critical in the trap text.
			assertTrue(new String(p.getData(), 0, p.getLength()).contains("Critical: disk 2 failed"));
		}
	}

	/** The agent stopped and started again; the refresh connects again and events flow. */
	@Test
	public void restartedAgentConnectsAgain() throws Exception
	{
		int n = (int) log.length() / 160;
		agent.destroyForcibly().waitFor();
		// Waits until the server logs that it has dropped the agent, then starts a new agent on
		// the same port.
		StartStopTest.waitLog(dir, "device handle stop");
		agent = StartStopTest.java(dir, "raidagent.RaidAgent", "" + port);
		records(n + 1);
		assertTrue(text(n).startsWith("Controller 1 started"));
		agentSays("event 2 back again");
		records(n + 2);
		assertEquals("back again", text(n + 1));
	}

	static byte[] call(Socket s, byte[] req) throws Exception
	{
		s.getOutputStream().write(req);
		byte[] b = new byte[8192];
		// One read of up to 8192 bytes, taken as the whole answer.
		b = Arrays.copyOf(b, s.getInputStream().read(b));
		CRC32 crc = new CRC32();
		// The last 4 bytes are a little-endian CRC32 over everything before them, and the command
		// at 4 must echo the request's.
		crc.update(b, 0, b.length - 4);
		assertEquals(crc.getValue(), Tool.getLong(b, b.length - 4, 4));
		assertEquals(Tool.getInt(req, 4, 2), Tool.getInt(b, 4, 2));
		return b;
	}

	static int status(byte[] b)
	{
		// In these tests 350 answers every accepted request, and 344, 348 and 349 answer the
		// refused ones.
		return Tool.getInt(b, 16, 2);
	}

	/** An event log size request (0x51), as CreateAgentCmd would lay it out. */
	static byte[] logSize(int uid)
	{
		// Changes the command at 4 of a register frame to 0x51; the CRC over the first 44 bytes
		// must then be computed again and stored at 44, since a frame with a spoilt CRC is
		// answered with 344.
		byte[] f = cmd.register(uid);
		Tool.setValue(f, 0x51, 4, 2);
		CRC32 crc = new CRC32();
		crc.update(f, 0, 44);
		Tool.setValue(f, crc.getValue(), 44, 4);
		return f;
	}

	/** The proxy protocol on 58699, its error answers and add proxy/primary agent. */
	@Test
	public void servesProxyProtocol() throws Exception
	{
		int port2 = StartStopTest.freePort();
		agent2 = StartStopTest.java(dir, "raidagent.RaidAgent", "" + port2);
		try(Socket s = new Socket("127.0.0.1", 58699))
		{
			s.setSoTimeout(10000);
			byte[] b = call(s, cmd.getAllDevices(0));
			// One device: its ID at 44, its address at 48, its port at 52 and 0 at 54; index 1
			// returns the same ID.
			assertEquals(16, Tool.getInt(b, 20, 4));
			assertEquals(uid, Tool.getInt(b, 44, 4));
			assertEquals("127.0.0.1", Tool.getIPString(b, 48));
			assertEquals(port, Tool.getInt(b, 52, 2));
			assertEquals(0, b[54]);
			b = call(s, cmd.getAllDevices(1));
			assertEquals(uid, Tool.getInt(b, 44, 4));
			b = call(s, logSize(uid));
			assertEquals(uid, Tool.getInt(b, 40, 4));
			// The log size answer gives the ID at 40 and the record count at 44, which matches the
			// log file's length.
			int n = Tool.getInt(b, 44, 4);
			assertEquals(log.length() / 160, n);
			// Event numbers start at 1: event n is the record at (n - 1) times 160, sent from 48
			// up to the CRC.
			b = call(s, cmd.getEvent(n, 160, uid));
			assertEquals(350, status(b));
			assertEquals(n, Tool.getInt(b, 44, 4));
			assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(log.toPath()), (n - 1) * 160, n * 160),
				Arrays.copyOfRange(b, 48, b.length - 4));
			// No device has ID 349, so both the size request and the event request are answered
			// with status 349.
			assertEquals(349, status(call(s, logSize(349))));
			assertEquals(349, status(call(s, cmd.getEvent(1, 160, 349))));
			assertEquals(348, status(call(s, cmd.getConfigInfor())));
			b = cmd.getAllDevices(0);
			// Spoils the last byte of the CRC.
			b[b.length - 1]++;
			assertEquals(344, status(call(s, b)));
			assertEquals(350, status(call(s, cmd.addProxy("127.0.0.9"))));
			File list = new File(dir, "proxy.txt");
			// The added proxy address is stored in proxy.txt in the server's folder.
			assertTrue(new String(Files.readAllBytes(list.toPath())).contains("127.0.0.9"));
			assertEquals(350, status(call(s, cmd.addPrimary("127.0.0.1", port2))));
		}
		// the new primary agent's job connects at the next 30-second refresh
		File log2 = new File(dir, "proxy/log/" + (port2 * 100 + 1) + ".log");
		// The second agent's log is named by port2 times 100 plus 1 and must reach one 160-byte
		// record within 40 seconds.
		waitFor("second agent's events logged", 40, () -> log2.length() == 160);
	}
}
