/*
 * Checks a login, device listing, registration and one pulled event over TLS against a RaidAgent
 * in SSL mode. pulled() is shared with AgentCallsTest: it adds a listener to the Device, sends the
 * server a command line and waits for the listener's notify.
 */
package jalterix;

import static org.junit.Assert.assertEquals;

import jalterix.event.Event;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import raidagent.RaidAgent;

/** An Agent and a Device over SSL against the stand-in agent in SSL mode. */
public class AgentSslTest {
	RaidAgent ra;
	Agent agent;
	Device device;

	/** Waits up to 10 s for the first pulled events. */
	static List pulled(Device d, RaidAgent ra, String line) throws Exception {
		final List got = new ArrayList();
		d.addEvtListener((o, arg) -> {
			synchronized (got) {
				got.addAll((List) arg);
				got.notify();
			}
		});
		ra.command(line);
		// The emptiness check runs under the same lock the listener takes, so events delivered
		// before wait() are not missed; after 10 s the returned list may still be empty.
		synchronized (got) {
			if (got.isEmpty()) {
				got.wait(10000);
			}
		}
		return got;
	}

	@After
	public void stop() {
		if (device != null) {
			device.close();
		}
		if (agent != null) {
			agent.close();
		}
		ra.stop();
	}

	@Test
	public void sslLoginListRegisterAndPull() throws Exception {
		ra = new RaidAgent(0, true, false, 2);
		ra.start();
		agent = new Agent("127.0.0.1", ra.port, (byte) 4, true);
		agent.login();
		agent.getAllComm();
		assertEquals(2, agent.devices.size());
		Device d = (Device) agent.devices.get(1);
		device = new Device("127.0.0.1", ra.port, d.uid, d.deviceID, (byte) 4, true);
		device.register();
		// Registering sets the event index to 1; the one pulled event carries index 1 and moves it
		// on to 2.
		assertEquals(1, device.getAgent().curEvtIndex);
		List got = pulled(device, ra, "event 3 @2 Power supply 1 failed");
		assertEquals(1, got.size());
		Event e = (Event) got.get(0);
		assertEquals(1, e.index);
		assertEquals(3, e.evtTime.severity);
		assertEquals("Critical: Power supply 1 failed", e.evtString);
		assertEquals(2, device.getAgent().curEvtIndex);
	}
}
