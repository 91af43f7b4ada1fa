package jaldero;

import static org.junit.Assert.*;

import jalterix.Device;
import jalterix.message.CreateAgentCmd;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import raidagent.RaidAgent;
import tool.Tool;

/**
 * The proxy side on a JaldeRo in this JVM; it works in the working folder (proxy.txt, agent.txt,
 * proxy/log/<uid>.log), which the test cleans up. aliveProxies goes first, inside the proxy sync's
 * first 10-second round.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JaldeRoTest
{
	static JaldeRo jr;
	static RaidAgent agent;
	static File list = new File("proxy.txt"), log;

	static void waitFor(String what, BooleanSupplier ok) throws Exception
	{
		for(int i = 0; i < 200 && !ok.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(what, ok.getAsBoolean());
	}

	static boolean free(int p)
	{
		try(ServerSocket s = new ServerSocket(p)) { return true; }
		catch(Exception e) { return false; }
	}

	@BeforeClass
	public static void start() throws Exception
	{
		for(int i = 0; i < 600 && !(free(58699) && free(58630)); i++)
			Thread.sleep(200);
		Files.write(list.toPath(), "127.0.0.1\n".getBytes());
		agent = new RaidAgent(0, false, false, 1);
		agent.start();
		log = new File("proxy/log/" + (agent.port * 100 + 1) + ".log");
		jr = new JaldeRo(null);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		jr.close();
		agent.stop();
		list.delete();
		log.delete();
		log.getParentFile().delete();
		log.getParentFile().getParentFile().delete();
	}

	/** The agent's controller-down notify reaches DeviceHandler.notifyCall: job failed. */
	@Test
	public void downNotifyFailsJob() throws Exception
	{
		ConnectJob job = jr.addJob("127.0.0.1", agent.port);
		jr.refresh(job);
		assertTrue(job.pass);
		waitFor("device registered, events logged", () -> log.length() == 160);
		agent.command("down");
		waitFor("job failed", () -> !job.pass);
		assertEquals("Failed", jr.jobModel.getValueAt(0, 4));
		assertEquals(1, jr.jobModel.getValueAt(0, 3));
	}

	static int sync(byte[] frame) throws Exception
	{
		try(Socket s = new Socket("127.0.0.1", JaldeRo.SYNC_PORT))
		{
			s.getOutputStream().write(frame);
			byte[] b = new byte[44];
			assertEquals(44, s.getInputStream().read(b));
			return Tool.getInt(b, 16, 2);
		}
	}

	/** The proxies' isAlive follows JaldeRo.SYNC_PORT, in the table too; close ends it. */
	@Test
	public void aliveProxies() throws Exception
	{
		IPEntry self = (IPEntry) jr.allProxys.get(0);
		waitFor("listed proxy alive", () -> self.isAlive);
		assertEquals("Alive", jr.proxyModel.getValueAt(0, 1));
		IPEntry other = new IPEntry("127.0.0.2");
		jr.allProxys.add(other);
		byte[] f = new CreateAgentCmd(false).addProxy("127.0.0.2");
		f[f.length - 1]++;
		assertEquals(344, sync(f));
		assertFalse(other.isAlive);
		f[f.length - 1]--;
		assertEquals(350, sync(f));
		assertTrue(other.isAlive);
		jr.proxySync.close();
		jr.proxySync.join(5000);
		assertFalse(jr.proxySync.isAlive());
		// an accept already under way when the port closes may still take one connection
		waitFor("sync port closed", () -> free(JaldeRo.SYNC_PORT));
		jr.proxySync.syncProxys();
		assertFalse(self.isAlive || other.isAlive);
		assertEquals("Not Alive", jr.proxyModel.getValueAt(1, 1));
	}

	/** An interrupt (as close() sends it) while the refresh thread waits for a check. */
	@Test
	public void refreshStopsWhileChecking() throws Exception
	{
		try(ServerSocket mute = new ServerSocket(0))   // takes the connection, never answers
		{
			ConnectJob job = jr.addJob("127.0.0.1", mute.getLocalPort());
			JaldeRo.RefreshThread r = new JaldeRo.RefreshThread(jr);
			r.time = 100;
			r.start();
			waitFor("check under way", () -> job.tryTime > 0);
			r.interrupt();
			r.join(5000);
			jr.allJobs.remove(job);
			assertFalse(r.isAlive());
		}
	}

	/** A job whose device handler has ended is removed, from the list file too. */
	@Test
	public void removeEndedJob() throws Exception
	{
		RaidAgent second = new RaidAgent(0, false, false, 1);
		second.start();
		File agents = new File("agent.txt");
		File log2 = new File("proxy/log/" + (second.port * 100 + 1) + ".log");
		Files.write(agents.toPath(), ("127.0.0.1:" + second.port + "\n").getBytes());
		ConnectJob job = jr.addJob("127.0.0.1", second.port);
		jr.refresh(job);
		Device dev = (Device) job.agent.devices.get(0);
		second.command("shutdown");
		waitFor("device handler ended", () -> jr.getDeviceThread(dev) == null);
		jr.removeJob(job);
		assertFalse(jr.allJobs.contains(job));
		assertEquals("", Files.readString(agents.toPath()));
		agents.delete();
		log2.delete();
	}

	/** close() of a JaldeRo that could not open its proxy port (here jr holds it). */
	@Test
	public void stopBusyPort() throws Exception
	{
		JaldeRo busy = new JaldeRo(null);
		busy.join(5000);
		busy.close();
	}
}
