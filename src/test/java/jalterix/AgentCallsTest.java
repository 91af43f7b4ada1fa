/*
 * Runs an Agent's lock, authentication, configuration, pull-period, device-list, log and reset
 * calls, and the fallback to protocol version 2, against a RaidAgent started in each test. agent()
 * logs in each new Agent and records it in open, so stop() closes every session before stopping
 * the server, whichever assertion failed. refused() turns an expected refusal into its
 * AgentException status, so each check is a plain int comparison.
 */
package jalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jalterix.event.Event;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import raidagent.RaidAgent;

/** The Agent's other calls, and the protocol 3.2 fallback. */
public class AgentCallsTest {
	RaidAgent ra;
	List open = new ArrayList();

	Agent agent() throws Exception {
		Agent a = new Agent("127.0.0.1", ra.port, (byte) 4, false);
		open.add(a);
		a.login();
		return a;
	}

	interface Call {
		void run() throws AgentException;
	}

	/**
	 * Gives the status of the AgentException the call throws, or 350 when it returns normally, so
	 * a call that wrongly succeeds fails its assertion showing 350 instead of passing.
	 */
	static int refused(Call c) {
		try {
			c.run();
		} catch (AgentException e) {
			return e.status;
		}
		return 350;
	}

	@After
	public void stop() {
		for (Object a : open) {
			((Agent) a).close();
		}
		ra.stop();
	}

	@Test
	public void otherCalls() throws Exception {
		ra = new RaidAgent(0, false, false, 1);
		ra.start();
		Agent a = agent(), b = agent();
		a.getAllComm();
		int uid = ((Device) a.devices.get(0)).uid;
		assertEquals(345, refused(() -> a.lock("0000", 1)));
		a.lock("1234", 1);
		// While a holds the lock on device 1, b's plain lock is refused with 346, but forceLock
		// still takes it.
		assertEquals(346, refused(() -> b.lock("1234", 1)));
		b.forceLock("1234", 1);
		b.unLock(1);
		a.lock("1234", 1);
		a.unLock(1);
		assertEquals(345, refused(() -> a.authenticate("0000", 1)));
		a.authenticate("1234", 1);
		a.setAgentPassWD("secret");
		a.agentAuthenticate("secret");
		assertEquals(345, refused(() -> a.agentAuthenticate("1234")));
		a.getAgentConfig();
		assertEquals(ra.port, a.configInfor.listenPort);
		a.saveAgentConfig(new AgentConfigInfor(true, 4000, new byte[] {10, 0, 0, 9}, 4001, 30));
		a.getAgentConfig();
		assertTrue(a.configInfor.ssl);
		assertEquals(10, a.configInfor.autoIP[0]);
		assertEquals(30, a.configInfor.pull);
		a.setPullPeriod(uid, 12);
		int[] pull = new int[1];
		a.getDevicePullPeriod(uid, pull);
		assertEquals(12, pull[0]);
		assertEquals(349, refused(() -> a.getDevicePullPeriod(uid + 1, pull)));
		a.addPrimaryIP("127.0.0.2", 58632);
		a.addProxyIP("127.0.0.3");
		assertEquals(1, a.getAllDevices(0).size());
		List all = a.getAllDevices(1);
		assertEquals("127.0.0.2", ((DeviceEntry) all.get(1)).ip);
		assertEquals(58632, ((DeviceEntry) all.get(1)).port);
		a.register(1);
		ra.command("event 1 one");
		ra.command("event 1 two");
		assertEquals(2, a.clearLog(2, 1));
		assertEquals(2, a.earliestEvtIndex);
		a.unRegister(1);
		b.logout();
		a.reset(0);
		// The pause after reset gives the Agent time to notice; IO_DOWN is then set and any
		// further call fails with 902.
		Thread.sleep(500);
		assertTrue(a.IO_DOWN);
		assertEquals(902, refused(() -> a.getAllComm()));
	}

	@Test
	public void protocol32Fallback() throws Exception {
		ra = new RaidAgent(0, false, true, 1);
		ra.start();
		Agent a = agent();
		assertEquals(2, a.supProMin);
		a.getAllComm();
		Device d = (Device) a.devices.get(0);
		Device dev = new Device("127.0.0.1", ra.port, d.uid, d.deviceID, (byte) 4, false);
		open.add(dev.getAgent());
		dev.register();
		String text = "Logical drive 0 rebuild completed on all member disks";
		List got = AgentSslTest.pulled(dev, ra, "event 2 " + text);
		Event e = (Event) got.get(0);
		// The text starts at byte 12, as in EventTest's records, so a 60-byte record leaves 48
		// bytes for it and the 53-character message keeps only its first 48.
		assertEquals(60, e.getSourceByte().length);
		assertEquals("Warning: " + text.substring(0, 48), e.evtString);
		assertEquals(2, dev.getAllEvents().size());
	}
}
