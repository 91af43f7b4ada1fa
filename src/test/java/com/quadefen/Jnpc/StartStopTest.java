/*
 * Starts the NPC server in a child JVM whose working folder is a fresh temporary folder holding
 * the config copied from stubs, then checks it from outside by polling its jnpclog.txt and probing
 * its ports. One test stops the server with NpcMainStop run in a second child JVM. The other runs
 * this class's own main as the child, which drives a retry through the server's status command.
 * Each child is force-killed in a finally block, so a failed assertion leaves no process behind.
 */
package com.quadefen.Jnpc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server starts in a working folder with the shipped config, and NpcMainStop ends it.
 */
public class StartStopTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs main in its own JVM in dir, output to dir/main.out. */
	static Process java(File dir, String main, String... args) throws Exception
	{
		// The class path joins the code source locations of NpcMain, this test class and JUnit, so
		// a child running this class's main can load all three.
		String cp = where(NpcMain.class) + File.pathSeparator + where(StartStopTest.class) + File.pathSeparator + where(Test.class);
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", cp, main));
		cmd.addAll(List.of(args));
		// The output file is named after the main class, for example
		// dir/com.quadefen.Jnpc.NpcMain.out, so two children in one folder keep separate output.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
			.redirectOutput(new File(dir, main + ".out")).start();
	}

	static String where(Class c) throws Exception
	{
		// Goes through toURI so that escaped characters in the location, such as spaces, become a
		// plain file path.
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	static String waitLog(File dir, String text) throws Exception
	{
		File f = new File(dir, "jnpclog.txt");
		String log = "";
		// Polls up to 300 times at 100 ms, about 30 seconds, rereading the whole log each time; a
		// log not yet created counts as empty.
		for(int i = 0; i < 300 && !log.contains(text); i++, Thread.sleep(100))
			log = f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
		assertTrue(text, log.contains(text));
		return log;
	}

	/** Here in its own JVM: a server asked to retry once it has started; prints "restarted" once it has started again. */
	public static void main(String[] args) throws Exception
	{
		NpcMain m = new NpcMain();
		// The loop takes a non-null m_dynCfg as the sign that startup has finished, so the retry
		// is only asked of a running server.
		while(m.m_dynCfg == null)
			Thread.sleep(100);
		m.setNpcStatusCmd(NpcMain.DO_RETRY_STATUS);
		// Both conditions are needed: the command must be back at DO_START_STATUS and the
		// configuration loaded again.
		while(m.m_nNpcStatusCmd != NpcMain.DO_START_STATUS || m.m_dynCfg == null)
			Thread.sleep(100);
		System.out.println("restarted");
	}

	static int freePort() throws IOException
	{
		// Port 0 lets the system pick a free port; the socket is closed before returning, so only
		// the number is handed on.
		try(ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/** A retry stops the server and starts it again. */
	@Test
	public void retry() throws Exception
	{
		File dir = tmp.newFolder();
		Files.copy(new File("stubs/config").toPath(), new File(dir, "config").toPath());
		Process npc = java(dir, StartStopTest.class.getName());
		try
		{
			waitLog(dir, "restarted");
		}
		finally
		{
			npc.destroyForcibly().waitFor();
		}
	}

	@Test
	public void startAndStop() throws Exception
	{
		File dir = tmp.newFolder();
		Files.copy(new File("stubs/config").toPath(), new File(dir, "config").toPath());
		Process npc = java(dir, NpcMain.class.getName());
		try
		{
			// The SNMP trap module start line is the last marker awaited, so the ports below are
			// probed only after startup.
			String log = waitLog(dir, "SNMP trap module start");
			assertTrue(log.contains("Jnpc Server version " + NpcMain.JNPC_VERSION));
			assertTrue(log.contains("Load npc config successul!"));
			new Socket("127.0.0.1", 58634).close();
			new Socket("127.0.0.1", 58699).close();
			// Binding UDP 58631 must fail, which shows the server already holds that port.
			assertThrows(BindException.class, () -> new DatagramSocket(58631));
			assertEquals(0, java(dir, NpcMainStop.class.getName()).waitFor());
			assertTrue(npc.waitFor(10, TimeUnit.SECONDS));
			// A clean stop must also remove the .npcrun file from the working folder.
			assertFalse(new File(dir, ".npcrun").exists());
		}
		finally
		{
			// Runs after a clean stop too, so a failed check never leaves the server running.
			npc.destroyForcibly().waitFor();
		}
	}
}
