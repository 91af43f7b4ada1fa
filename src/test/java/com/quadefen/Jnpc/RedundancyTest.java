package com.quadefen.Jnpc;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.quadefen.Jnpc.utl.FileConverter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
 * Redundancy, each node a server process in a working folder of its own. Two nodes need
 * two network stacks (a node holds REDUNDANCY_PORT on its host): they run in the namespaces
 * stubs/redundancy-netns.sh makes, which needs root; elsewhere that test is skipped.
 */
public class RedundancyTest
{
	List<Process> nodes = new ArrayList<>();
	boolean netns;

	@After
	public void stop() throws Exception
	{
		for(Process p : nodes)
			p.destroyForcibly().waitFor();
		if(netns)
			sh("down");
	}

	static int sh(String op) throws Exception
	{
		return new ProcessBuilder("sh", "stubs/redundancy-netns.sh", op, "npct").redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	/** A working folder: a config without agents (binary form) and redundant.ini */
	static File folder(String ini, String cfg) throws Exception
	{
		File dir = Files.createTempDirectory("npcr").toFile();
		FileConverter c = new FileConverter();
		c.ReadInputStream(new ByteArrayInputStream(("SNMP_ENABLED=Disable\r\nAGENT_CFG_UPDATE_PORT="
			+ StartStopTest.freePort() + "\r\n" + cfg).getBytes()));
		c.Write2BinaryFile(dir + "/config");
		if(ini != null)
			Files.writeString(new File(dir, "redundant.ini").toPath(), ini);
		return dir;
	}

	Process node(File dir, String... netns) throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of(netns));
		cmd.addAll(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
			StartStopTest.where(NpcMain.class), NpcMain.class.getName()));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir, "out")).start();
		nodes.add(p);
		return p;
	}

	static String log(File dir) throws Exception
	{
		File f = new File(dir, "jnpclog.txt");
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	static void until(String what, int sec, Callable<Boolean> done) throws Exception
	{
		for(long end = System.currentTimeMillis() + sec * 1000L; !done.call(); Thread.sleep(100))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	static String waitLog(File dir, String text, int sec) throws Exception
	{
		until(text, sec, () -> log(dir).contains(text));
		return log(dir);
	}

	@Test
	public void startsAtOnceWithoutRedundancy() throws Exception
	{
		try(ServerSocket held = new ServerSocket(0))
		{
			File[] dirs = {folder(null, ""), folder("ENABLE=0\n", ""), folder("ENABLE=yes\n", ""),
				folder("ENABLE=1\nREDUNDANCY1=127.0.0.1\nREDUNDANCY_PORT=" + held.getLocalPort() + "\n", "")};
			String[] why = {"reading from the redundant.ini", "config set disable", "ENABLE value is invalid",
				"There is a exist JNPC is running!"};
			for(File d : dirs)
				node(d);
			for(int i = 0; i < 3; i++)
			{
				String log = waitLog(dirs[i], "Jnpc Server version", 20);
				assertTrue(log.indexOf(why[i]) > 0 && !log.contains("New Redundancy obj"));
			}
			// REDUNDANCY_PORT held: six tries five seconds apart, then NPC without redundancy
			String log = waitLog(dirs[3], "Jnpc Server version", 50);
			assertEquals(6, log.split("Wait for if a exist JNPC is closing").length - 1);
			assertTrue(log.indexOf(why[3]) > 0 && !log.contains("New Redundancy obj"));
		}
	}

	/** Two nodes' namespaces; redundant.ini for both, with extra lines */
	String twoNodes(String extra) throws Exception
	{
		netns = true;
		sh("down");
		assumeTrue("needs root and ip netns", sh("up") == 0);
		return "ENABLE=1\n" + extra + "REDUNDANCY1=198.51.100.1\nREDUNDANCY2=198.51.100.2\n"
			+ "REDUNDANCY_CONN_TIMEOUT_TIMES=2\nREDUNDANCY_CFG_SYNC_SEC=1\n";
	}

	static final String[] in1 = {"ip", "netns", "exec", "npct1"}, in2 = {"ip", "netns", "exec", "npct2"};

	@Test
	public void configTransferTakeoverAndHandback() throws Exception
	{
		String ini = twoNodes("RESTART_MODE=1\n");
		File a = folder(ini, "EMAIL_SUBJECT=from A\r\n"), b = folder(ini, "");
		byte[] conf = Files.readAllBytes(new File(a, "config").toPath());
		File got = new File(b, "config.new");

		// the first started serves; the second is a client that takes the config, again each second
		Process pa = node(a, in1);
		waitLog(a, "Jnpc Server version", 30);
		node(b, in2);
		until("config.new", 30, () -> got.exists() && Arrays.equals(conf, Files.readAllBytes(got.toPath())));
		until("sync", 10, () -> log(b).split("Write to config.new").length > 3);
		assertFalse(log(b).contains("Jnpc Server version"));
		assertTrue(new String(Files.readAllBytes(new File(a, "proxy.txt").toPath())).contains("198.51.100.2"));

		// takeover: the client misses the heartbeats, loads config.new and starts NPC
		pa.destroyForcibly().waitFor();
		waitLog(b, "Jnpc Server version", 30);
		assertArrayEquals(conf, Files.readAllBytes(new File(b, "config").toPath()));

		// handback: the higher-ranked A again; B stops NPC and comes back as a new client process
		node(a, in1);
		String log = waitLog(a, "Jnpc Server version", 30);
		assertTrue(log.indexOf("systemRestarted()") < log.indexOf("Jnpc Server version"));
		until("B restarted as client", 30, () -> log(b).contains("Write to config.new")
			&& !log(b).contains("Jnpc Server version"));
	}

	static int count(File dir, String text) throws Exception
	{
		return log(dir).split(text, -1).length - 1;
	}

	/** What namespace npct2 listens on, as ss prints it */
	static String listening(String ss) throws Exception
	{
		Process p = new ProcessBuilder("ip", "netns", "exec", "npct2", "ss", ss).redirectErrorStream(true).start();
		return new String(p.getInputStream().readAllBytes());
	}

	/** RESTART_MODE=0, the handing-back node rejoins as client in the same process */
	@Test
	public void handbackInProcess() throws Exception
	{
		String ini = twoNodes("");
		File a = folder(ini, ""), b = folder(ini, "");
		Process pa = node(a, in1);
		waitLog(a, "Jnpc Server version", 30);
		node(b, in2);
		waitLog(b, "Write to config.new", 30);
		pa.destroyForcibly().waitFor();
		waitLog(b, "Jnpc Server version", 30);
		pa = node(a, in1);
		waitLog(b, "systemRestart()", 40);

		// B is a client again: it syncs each second and no longer answers discovery
		int synced = count(b, "Write to config.new");
		until("sync after the rejoin", 20, () -> count(b, "Write to config.new") > synced + 2);
		assertFalse(listening("-uanH").contains(":58631"));

		// the second takeover serves the proxy protocol again
		pa.destroyForcibly().waitFor();
		until("second takeover", 30, () -> count(b, "Jnpc Server version") == 2);
		until("proxy port", 10, () -> listening("-ltnH").contains(":58699"));
	}

	/** A config request the server never answers is given up after a sync period, its port freed */
	@Test(timeout = 20000)
	public void configRequestNeverAnswered() throws Exception
	{
		InetAddress lo = InetAddress.getLoopbackAddress();
		try(ServerSocket server = new ServerSocket(0, 1, lo); Socket s = new Socket(lo, server.getLocalPort()))
		{
			JnpcRedundancy r = new JnpcRedundancy(null, 1);
			assertEquals(0, r.serverConnected(s));
			r.clientTimeout();
			try(Socket peer = server.accept())
			{
				int port = JnpcRedundancy.byte2Int(peer.getInputStream().readNBytes(8), JnpcRedundancy.HEADER_OFFSET, 4);
				assertThrows(ConnectException.class, () -> new Socket(lo, port).close());
			}
		}
	}
}
