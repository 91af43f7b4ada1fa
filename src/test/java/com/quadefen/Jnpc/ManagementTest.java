/*
 * Drives the server's management protocol over TCP as a client would, against one server and one
 * agent started once for the whole class, each in its own JVM. Requests are little-endian frames
 * built by pkt with the command code at 2. call sends one frame and reads one chunk of answer, and
 * open, login, read, set, status and controllers wrap it. The tests share that server and its
 * config, so a test that changes the admin password or an agent address sets it back before it
 * ends.
 */
package com.quadefen.Jnpc;

import static org.junit.Assert.*;

import com.quadefen.Jnpc.utl.ConfigHandler;
import com.quadefen.Jnpc.utl.FileConverter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each management job from a client against a running server joined to the stand-in
 * agent; the server takes the shipped config, with ports of the test's own, from config.new.
 */
public class ManagementTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File dir;
	static Process agent, npc;
	static int port, agentPort;
	/**
	 * Each test's own connection; JUnit builds a new instance for every test, so s starts out
	 * null, which the connect loop in noAdminPassword depends on.
	 */
	Socket s;
	DataInputStream in;

	@BeforeClass
	public static void start() throws Exception
	{
		dir = tmp.newFolder();
		// agentPort is given to the agent on its command line, and port becomes the server's
		// AGENT_CFG_UPDATE_PORT, which open connects to.
		agentPort = StartStopTest.freePort();
		port = StartStopTest.freePort();
		agent = StartStopTest.java(dir, "raidagent.RaidAgent", "" + agentPort);
		FileConverter c = new FileConverter();
		assertTrue(c.ReadBinFile("stubs/config"));
		// Only the two port items of the decoded text change; replace hits only if the stub holds
		// 58632 and 58634 exactly as written here.
		String text = c.getTextString().replace("AGENT_PORT1=58632", "AGENT_PORT1=" + agentPort)
			.replace("AGENT_CFG_UPDATE_PORT=58634", "AGENT_CFG_UPDATE_PORT=" + port);
		c.ReadInputStream(new ByteArrayInputStream(text.getBytes()));
		// Written as config.new rather than config; configFile checks that the server no longer
		// has this file once it has started.
		c.Write2BinaryFile(dir + "/config.new");
		npc = StartStopTest.java(dir, NpcMain.class.getName());
		// Blocks until the server has logged this line, so no test connects to a server that is
		// still starting.
		StartStopTest.waitLog(dir, "SNMP trap module start");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// waitFor after destroyForcibly makes sure both processes are gone before the class rule
		// deletes their folder.
		npc.destroyForcibly().waitFor();
		agent.destroyForcibly().waitFor();
	}

	/** Here in its own JVM: loads the config of the working folder. */
	public static void main(String[] args)
	{
		ConfigHandler c = new ConfigHandler();
		// Prints AGENT_ADDR1 only when LoadConfig returns true, and nothing otherwise; configFile
		// runs this in an empty folder and compares what it prints.
		System.out.print(c.LoadConfig() ? c.getProperty("AGENT_ADDR1") : "");
	}

	/**
	 * Byte 0 is 0, byte 1 is 1, the command is a short at 2, f4 and f8 are ints at 4 and 8, f12
	 * goes at 12 only when the head length at is above 12, and the text follows. For example,
	 * login("root", "root") gives pkt(1, 4, 4, 0, 12, "rootroot"), a 20-byte frame. The buffer
	 * size at plus s.length() fits only when getBytes gives one byte per character.
	 */
	static byte[] pkt(int cmd, int f4, int f8, int f12, int at, String s)
	{
		ByteBuffer b = ByteBuffer.allocate(at + s.length()).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0).put((byte) 1).putShort((short) cmd).putInt(f4).putInt(f8);
		if(at > 12)
			b.putInt(f12);
		return b.put(s.getBytes()).array();
	}

	static ByteBuffer le(byte[] b)
	{
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	ByteBuffer call(byte[] req) throws IOException
	{
		s.getOutputStream().write(req);
		byte[] b = new byte[1024];
		// One read of at most 1024 bytes, trimmed to what arrived, so each answer must come in a
		// single chunk.
		return le(java.util.Arrays.copyOf(b, in.read(b)));
	}

	void open() throws IOException
	{
		s = new Socket("127.0.0.1", port);
		// A ten-second read timeout, so a missing answer fails the test instead of hanging it.
		s.setSoTimeout(10000);
		in = new DataInputStream(s.getInputStream());
	}

	/** The answer's status: 0, or 65535 as -1. */
	short login(String user, String pw) throws IOException
	{
		// User and password go back to back, and their lengths at 4 and 8 tell the server where
		// one ends.
		return call(pkt(1, user.length(), pw.length(), 0, 12, user + pw)).getShort(4);
	}

	void logout() throws IOException
	{
		assertEquals(2, call(pkt(2, 0, 0, 0, 12, "")).getShort(2));
		// After a logout the server closes the connection, so the next read returns -1 for end of
		// stream.
		assertEquals(-1, in.read());
	}

	String read(String key) throws IOException
	{
		ByteBuffer a = call(pkt(7, 0, key.length(), 0, 12, key));
		// The answer holds the value's length at 8 and its text from 12.
		return new String(a.array(), 12, a.getShort(8));
	}

	short set(String key, String value) throws IOException
	{
		// A 16-byte head: the key length at 8 and the value length at 12, then key and value back
		// to back; the status comes back at 4.
		return call(pkt(8, 0, key.length(), value.length(), 16, key + value)).getShort(4);
	}

	short status(int mod) throws Exception
	{
		// Pauses 100 ms before each query, so the 50-round loops in modules wait about five
		// seconds at most.
		Thread.sleep(100);
		return call(pkt(11, mod, 0, 0, 12, "")).getShort(12);
	}

	ByteBuffer controllers() throws Exception
	{
		ByteBuffer a = call(pkt(9, 0, 0, 0, 12, ""));
		// The count at 8 stays 0 until the server knows the agent's controllers, so this asks
		// again every 200 ms, up to 100 more times (about 20 seconds).
		for(int i = 0; i < 100 && a.getShort(8) == 0; i++, Thread.sleep(200))
			a = call(pkt(9, 0, 0, 0, 12, ""));
		return a;
	}

	@Test
	public void loginLogout() throws Exception
	{
		open();
		// Sent before logging in and never answered; if it were answered, the login's call below
		// would read that answer instead.
		s.getOutputStream().write(pkt(5, 0, 0, 0, 12, ""));
		Thread.sleep(500);
		// A guest login with user length 5 and no password; the answer carries the server version,
		// its length at 8 and its text from 10.
		ByteBuffer a = call(pkt(1, 5, 0, 0, 12, "guest"));
		assertEquals(1, a.getShort(2));
		assertEquals(0, a.getShort(4));
		assertEquals(NpcMain.JNPC_VERSION, new String(a.array(), 10, a.getShort(8)));
		logout();
		open();
		// Each bad root login answers -1, and after the third the server closes the connection.
		for(int i = 0; i < 3; i++)
			assertEquals(-1, login("root", "bad"));
		assertEquals(-1, in.read());
	}

	@Test
	public void modules() throws Exception
	{
		open();
		assertEquals(0, login("root", "root"));
		ByteBuffer a = call(pkt(5, 0, 0, 0, 12, ""));
		assertEquals(12, a.limit());
		assertEquals(2, a.getInt(8));
		a = call(pkt(6, 3, 0, 0, 12, ""));
		assertEquals("Email", new String(a.array(), 12, a.getShort(8)));
		assertEquals(1, status(2));
		// Command 12 sets module 2 to the state at 8, first 0 and then 1; the state changes some
		// time after the answer, hence the polling loops.
		assertEquals(0, call(pkt(12, 2, 0, 0, 12, "")).getShort(4));
		for(int i = 0; i < 50 && status(2) != 0; i++);
		assertEquals(0, status(2));
		assertEquals(0, call(pkt(12, 2, 1, 0, 12, "")).getShort(4));
		for(int i = 0; i < 50 && status(2) != 1; i++);
		assertEquals(1, status(2));
		logout();
	}

	@Test
	public void variables() throws Exception
	{
		open();
		assertEquals(0, login("root", "root"));
		assertEquals("" + port, read("AGENT_CFG_UPDATE_PORT"));
		assertEquals(-1, set("SNMP_SEVERITY", "4"));
		assertEquals(-1, set("LOG_RECEIVER", "no mail"));
		assertEquals(-1, set("AGENT_ADDR2", "no.ip"));
		assertEquals(-1, set("AGENT_PORT2", "abc"));
		// Here the answer is -2 rather than -1 for a well-formed value, because the first agent is
		// already reached at this address.
		assertEquals(-2, set("AGENT_ADDR2", "127.0.0.1"));
		// Accepted, but it lands in slot 2 rather than 7, as the next read shows.
		assertEquals(0, set("SNMP_RECIPIENT7", "127.0.0.2,2"));
		assertEquals("127.0.0.2,2", read("SNMP_RECIPIENT2"));
		// Command 13 with key length 15 removes SNMP_RECIPIENT1; the later recipients move up one
		// slot, so slot 2's value becomes slot 1's and slot 2 is left empty.
		ByteBuffer a = call(pkt(13, 0, 15, 0, 12, "SNMP_RECIPIENT1"));
		assertEquals(0, a.getShort(4));
		assertEquals("127.0.0.2,2", read("SNMP_RECIPIENT1"));
		assertEquals("", read("SNMP_RECIPIENT2"));
		FileConverter c = new FileConverter();
		// The change also reaches the config file in the server's folder.
		assertTrue(c.ReadBinFile(dir + "/config"));
		assertTrue(c.getTextString().contains("SNMP_RECIPIENT1=127.0.0.2,2"));
		assertEquals(0, set("AGENT_ADMIN_PASSWORD", "pw2"));
		logout();
		open();
		assertEquals(-1, login("root", "root"));
		assertEquals(0, login("root", "pw2"));
		// Puts the password back, since the other tests log in to this same server as root with
		// root.
		assertEquals(0, set("AGENT_ADMIN_PASSWORD", "root"));
		logout();
	}

	/** An agent whose check failed is replaced at once; a user-defined item is stored. */
	@Test
	public void changeAgentAndUserItem() throws Exception
	{
		open();
		assertEquals(0, login("root", "root"));
		int before = controllers().getShort(8);
		// The server accepts this address even though no agent answers there yet.
		assertEquals(0, set("AGENT_ADDR2", "127.0.0.2"));   // nothing on 127.0.0.2:58632 yet
		// A second agent with two controllers and no port argument, in a folder of its own.
		Process second = StartStopTest.java(tmp.newFolder(), "raidagent.RaidAgent", "--controllers", "2");
		try
		{
			Thread.sleep(2000);
			assertEquals(0, set("AGENT_ADDR2", "127.0.0.3"));
			assertEquals(before + 2, controllers().getShort(8));
			// Removes AGENT_ADDR2 again (key length 11), so the other tests see the shared config
			// as it was.
			assertEquals(0, call(pkt(13, 0, 11, 0, 12, "AGENT_ADDR2")).getShort(4));
		}
		finally
		{
			second.destroyForcibly().waitFor();
		}
		// Key length 9 and value length 10 split the text into USER_SITE and Building 4; this set
		// sends 9 at 4, where the other sets send 0.
		assertEquals(0, call(pkt(8, 9, 9, 10, 16, "USER_SITEBuilding 4")).getShort(4));
		assertEquals("Building 4", read("USER_SITE"));
		FileConverter c = new FileConverter();
		assertTrue(c.ReadBinFile(dir + "/config"));
		assertTrue(c.getTextString().contains("USER_SITE=Building 4"));
		logout();
	}

	/** A guest reads items but changes none, and is not told the admin password. */
	@Test
	public void guestReadsOnly() throws Exception
	{
		open();
		assertEquals(0, login("guest", ""));
		// The guest's set is never answered, so it is written without call, and the half-second
		// pause lets the server handle it before the read shows the value unchanged.
		s.getOutputStream().write(pkt(8, 0, 13, 1, 16, "SNMP_SEVERITY3"));
		Thread.sleep(500);
		assertEquals("1", read("SNMP_SEVERITY"));
		assertEquals("", read("AGENT_ADMIN_PASSWORD"));
		logout();
	}

	/** A config without an admin password takes no root login. */
	@Test
	public void noAdminPassword() throws Exception
	{
		File d = tmp.newFolder();
		int p = StartStopTest.freePort();
		FileConverter c = new FileConverter();
		// A config of only two items, with no admin password, written in the binary form the
		// server reads.
		c.ReadInputStream(new ByteArrayInputStream(("SNMP_ENABLED=Disable\r\nAGENT_CFG_UPDATE_PORT=" + p + "\r\n").getBytes()));
		c.Write2BinaryFile(d + "/config");
		Process n = StartStopTest.java(d, NpcMain.class.getName());
		try
		{
			// Tries up to 100 times, 100 ms apart, until the new server accepts a connection.
			for(int i = 0; s == null && i < 100; i++, Thread.sleep(100))
				try { s = new Socket("127.0.0.1", p); } catch(IOException e) {}
			s.setSoTimeout(10000);
			in = new DataInputStream(s.getInputStream());
			assertEquals(-1, login("root", "root"));
		}
		finally
		{
			n.destroyForcibly().waitFor();
		}
	}

	@Test
	public void wholeConfig() throws Exception
	{
		open();
		assertEquals(0, login("root", "root"));
		// Command 10 answers with a 10-byte head, holding command 10 at 2 and the length of the
		// binary config at 8, and then the bytes; readFully gets them even when they span several
		// reads.
		s.getOutputStream().write(pkt(10, 0, 0, 0, 12, ""));
		byte[] head = new byte[10];
		in.readFully(head);
		assertEquals(10, le(head).getShort(2));
		byte[] bin = new byte[le(head).getShort(8)];
		in.readFully(bin);
		Files.write(new File(dir, "sent").toPath(), bin);
		FileConverter sent = new FileConverter(), file = new FileConverter();
		assertTrue(sent.ReadBinFile(dir + "/sent"));
		assertTrue(file.ReadBinFile(dir + "/config"));
		Properties p = new Properties(), q = new Properties();
		p.load(new StringReader(sent.getTextString()));
		q.load(new StringReader(file.getTextString()));
		// Compared as Properties, so the order of the items and the line breaks of the two texts
		// do not matter.
		assertEquals(q, p);
		logout();
	}

	@Test
	public void controllerList() throws Exception
	{
		open();
		assertEquals(0, login("root", "root"));
		ByteBuffer a = controllers();
		assertEquals(9, a.getShort(2));
		String[] f = new String[3];
		// From offset 10 come three fields, each a 2-byte length and then its text; at steps past
		// both. The third field is the controller ID, the agent port times 100 plus 1, so port
		// 40000 gives 4000001.
		for(int i = 0, at = 10; i < 3; at += 2 + a.getShort(at), i++)
			f[i] = new String(a.array(), at + 2, a.getShort(at));
		assertNotEquals("N/A", f[0]);
		assertNotEquals("N/A", f[1]);
		assertEquals("" + (agentPort * 100 + 1), f[2]);
		logout();
	}

	@Test
	public void eventPush() throws Exception
	{
		open();
		assertEquals(0, login("root", "root"));
		controllers();
		// Asked only once controllers has seen the agent's controller; after command 3 is
		// answered, the server pushes events on this connection.
		assertEquals(3, call(pkt(3, 0, 0, 0, 12, "")).getShort(2));
		// The agent reads lines from its standard input; this line raises an event of severity 3
		// with the text Fan 2 failed.
		agent.getOutputStream().write("event 3 Fan 2 failed\n".getBytes());
		agent.getOutputStream().flush();
		// A push is a 16-byte head, with command 4 at 2 and the text length at 12, followed by the
		// text: the controller ID, the time as year-month-day-hour:minute:second, and the message.
		byte[] head = new byte[16];
		in.readFully(head);
		assertEquals(4, le(head).getShort(2));
		byte[] text = new byte[le(head).getShort(12)];
		in.readFully(text);
		String t = new String(text);
		assertTrue(t, t.matches((agentPort * 100 + 1) + ",\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d:\\d\\d,.*Fan 2 failed"));
		logout();
	}

	@Test
	public void discovery() throws Exception
	{
		try(MulticastSocket m = new MulticastSocket())
		{
			m.setInterface(InetAddress.getLocalHost());
			m.setSoTimeout(5000);
			// One byte is sent to the discovery group on port 58631, and the server answers the
			// sender with its version text.
			m.send(new DatagramPacket(new byte[1], 1, InetAddress.getByName("225.0.0.1"), 58631));
			DatagramPacket p = new DatagramPacket(new byte[64], 64);
			m.receive(p);
			assertEquals(NpcMain.JNPC_VERSION, new String(p.getData(), 0, p.getLength()));
		}
	}

	@Test
	public void configFile() throws Exception
	{
		assertFalse(new File(dir, "config.new").exists());
		File d = tmp.newFolder();
		// Runs main in an empty folder, where LoadConfig finds no config to read.
		assertEquals(0, StartStopTest.java(d, getClass().getName()).waitFor());
		assertEquals("192.168.199.224", Files.readString(new File(d, getClass().getName() + ".out").toPath()));
		// The address does not appear in the raw file as text, so the file is stored encoded;
		// decoded, it starts with an [NPC] section whose first item is the address that main
		// printed.
		assertFalse(Files.readString(new File(d, "config").toPath()).contains("AGENT_ADDR1"));
		FileConverter c = new FileConverter();
		assertTrue(c.ReadBinFile(d + "/config"));
		assertTrue(c.getTextString().startsWith("#[NPC]\r\nAGENT_ADDR1=192.168.199.224\r\n"));
	}
}
