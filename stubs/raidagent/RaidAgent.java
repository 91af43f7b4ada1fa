/*
 * Stand-in for a RAID agent program: the agent host and the RAID controllers behind it (a device,
 * not rebuilt here). It serves the agent protocol that jalterix.message.CreateAgentCmd builds;
 * the controllers' own commands (pass-through) go to Controller.
 *
 *   java -cp <classes> raidagent.RaidAgent [port] [--ssl] [--v32] [--controllers N]
 *
 * Port 58632 by default (0: any free port). Controller i (from 0) has device id i + 1, uid
 * port * 100 + i + 1, password 1234 and an event log that starts with one event; the agent's
 * password is 1234. --ssl speaks TLS (server.p12 beside this class, signed by the jalterix
 * rootca.pem root, client certificates checked against that root) and does not check CRCs.
 * --v32 makes a protocol 3.2 agent: it answers a 3.4 login with 347 and serves 60-byte events
 * (a 3.4 agent serves 60-byte events to a 3.2 login too). Lines on standard input:
 *   event <severity 1..3> [@<device id>] <text>   add an event to each controller (or the one
 *                                                 named), notify 0x34 to registered sessions
 *   down [<device id>]                             notify 0x72, type 6 (controller down)
 *   shutdown                                       notify 0x71 to every session, then stop
 *
 * Frames: 40-byte header (fa ae, mode 0x28 at 2, opcode at 4, sequence at 12, response type /
 * reply status at 16, payload size at 20), payload from 40, CRC32 of the rest in the last 4
 * bytes low byte first (none with SSL). A reply echoes the opcode and sequence; a notify has
 * sequence 0. Statuses: 350 good, 344 bad CRC, 345 wrong password, 346 controller locked by
 * another session (or a lock-requiring pass-through without the lock), 347 protocol version not
 * supported, 348 unknown opcode, 349 unknown device or uid. Alive (0x35) gets no reply.
 * getAllDevices (0x50) lists the controllers, and with a nonzero scope also the primary agents
 * addPrimary (0x53) added (device id and uid 0). reset (97) answers, sends 0x71 to every session
 * and drops them all (the agent restarts; its logs stay).
 */
package raidagent;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import tool.Tool;

public class RaidAgent implements Runnable {
	static final int EVT34 = 152, EVT32 = 60, MAXPACKET = 4096;
	public final int port;
	final boolean ssl, v32;
	final ServerSocket server;
	final List units = new ArrayList();
	final List sessions = new ArrayList();
	final List primaries = new ArrayList();
	final List proxies = new ArrayList();
	String agentPwd = "1234";
	/** ssl flag, listen port, auto IP, auto port, pull period: as saveConfigInfor sends them */
	final byte[] config = new byte[12];

	/** One controller: its pass-through side, password, lock and event log. */
	static class Unit {
		Controller ctrl;
		String password = "1234";
		Session lockHolder;
		List log = new ArrayList();
		long first, next, number;
		int pull = 5;
	}

	public RaidAgent(int port, boolean ssl, boolean v32, int controllers) throws Exception {
		this.ssl = ssl;
		this.v32 = v32;
		server = ssl ? sslServer(port) : new ServerSocket(port);
		this.port = server.getLocalPort();
		config[0] = (byte) (ssl ? 1 : 0);
		Tool.setValue(config, this.port, 2, 2);
		Tool.setValue(config, 5, 10, 2);
		for (int i = 0; i < controllers; i++) {
			Unit u = new Unit();
			u.ctrl = new Controller(i + 1, this.port * 100 + i + 1);
			units.add(u);
			addEvent(u, 1, "Controller " + u.ctrl.deviceID + " started");
		}
	}

	ServerSocket sslServer(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(RaidAgent.class.getResourceAsStream("server.p12"), "password".toCharArray());
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(
				RaidAgent.class.getResourceAsStream("/jalterix/rootca.pem"))) {
			trust.setCertificateEntry("root" + trust.size(), c);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
		kmf.init(keys, "password".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLServerSocket s = (SSLServerSocket) c.getServerSocketFactory().createServerSocket(port);
		s.setNeedClientAuth(true);
		return s;
	}

	/** Accepts sessions on a thread of its own until stop(). */
	public void start() {
		new Thread(this, "raidagent:" + port).start();
	}

	public void run() {
		System.out.println("RAID agent on port " + port + (ssl ? " (SSL)" : "") +
			(v32 ? " protocol 3.2" : " protocol 3.4") + ", " + units.size() + " controller(s)");
		try {
			while (true) {
				Session s = new Session(server.accept());
				synchronized (sessions) {
					sessions.add(s);
				}
				new Thread(s, "session:" + port).start();
			}
		} catch (IOException e) {
			System.out.println("RAID agent on port " + port + " stopped");
		}
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		dropSessions();
	}

	void dropSessions() {
		for (Object s : snapshot()) {
			((Session) s).close();
		}
	}

	Object[] snapshot() {
		synchronized (sessions) {
			return sessions.toArray();
		}
	}

	/** One line of standard input; false after shutdown. */
	public boolean command(String line) {
		String[] w = line.trim().split("\\s+", 3);
		if (w[0].equals("event") && w.length == 3 && w[1].matches("[123]")) {
			String text = w[2];
			List targets = units;
			if (text.startsWith("@")) {
				String[] t = text.split("\\s+", 2);
				targets = find(t[0].substring(1));
				text = t.length > 1 ? t[1] : "";
			}
			for (Object o : targets) {
				addEvent((Unit) o, Integer.parseInt(w[1]), text);
			}
			for (Object o : snapshot()) {
				Session s = (Session) o;
				byte[] entries = new byte[0];
				for (Object t : targets) {
					Unit u = (Unit) t;
					if (s.registered.contains(u.ctrl.deviceID)) {
						entries = Arrays.copyOf(entries, entries.length + 8);
						Tool.setValue(entries, u.ctrl.deviceID, entries.length - 8, 4);
						Tool.setValue(entries, u.next, entries.length - 4, 4);
					}
				}
				if (entries.length > 0) {
					s.tell(0x34, entries);
				}
			}
		} else if (w[0].equals("down")) {
			for (Object t : w.length > 1 ? find(w[1]) : units) {
				byte[] b = new byte[8];
				Tool.setValue(b, ((Unit) t).ctrl.deviceID, 0, 4);
				b[4] = 6;
				for (Object o : snapshot()) {
					if (((Session) o).registered.contains(((Unit) t).ctrl.deviceID)) {
						((Session) o).tell(0x72, b);
					}
				}
			}
		} else if (w[0].equals("shutdown")) {
			for (Object o : snapshot()) {
				((Session) o).tell(0x71, new byte[0]);
			}
			stop();
			return false;
		} else if (w[0].length() > 0) {
			System.out.println("commands: event <severity 1..3> [@<device id>] <text> | "
				+ "down [<device id>] | shutdown");
		}
		return true;
	}

	List find(String deviceID) {
		List rc = new ArrayList();
		for (Object o : units) {
			if (String.valueOf(((Unit) o).ctrl.deviceID).equals(deviceID)) {
				rc.add(o);
			}
		}
		return rc;
	}

	/** Builds an event record in the layout jalterix.event.Event describes and logs it. */
	synchronized void addEvent(Unit u, int severity, String text) {
		byte[] r = new byte[EVT34];
		LocalDateTime t = LocalDateTime.now();
		Tool.setValue(r, ++u.number, 0, 4);
		Tool.setValue(r, t.getYear(), 4, 2);
		r[6] = (byte) t.getMonthValue();
		r[7] = (byte) t.getDayOfMonth();
		r[8] = (byte) t.getHour();
		r[9] = (byte) t.getMinute();
		r[10] = (byte) t.getSecond();
		r[11] = (byte) severity;
		byte[] b = text.getBytes();
		System.arraycopy(b, 0, r, 12, Math.min(b.length, EVT34 - 12));
		u.log.add(r);
		u.next++;
		System.out.println("controller " + u.ctrl.deviceID + " event " + (u.next - 1) +
			": severity " + severity + " " + text);
	}

	Unit unit(int deviceID) {
		for (Object o : units) {
			if (((Unit) o).ctrl.deviceID == deviceID) {
				return (Unit) o;
			}
		}
		return null;
	}

	static String password(byte[] f, int lenAt, int from) {
		return new String(f, from, f[lenAt] & 0xff);
	}

	/** One client connection. */
	class Session implements Runnable {
		final Socket so;
		OutputStream out;
		Set registered = Collections.synchronizedSet(new HashSet());
		int evtSize = v32 ? EVT32 : EVT34;

		Session(Socket so) {
			this.so = so;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(so.getInputStream());
				out = so.getOutputStream();
				while (true) {
					byte[] f = new byte[40];
					in.readFully(f);
					f = Arrays.copyOf(f, 44 + Tool.getInt(f, 20, 4));
					in.readFully(f, 40, f.length - 40);
					if (Tool.getInt(f, 4, 2) == 0x35) {
						continue;
					}
					byte[][] payload = {new byte[0]};
					int status = ssl || crcOk(f) ? handle(f, payload) : 344;
					send(reply(f, status, payload[0]));
					if (status == 350 && Tool.getInt(f, 4, 2) == 0x61) {
						for (Object o : snapshot()) {
							((Session) o).tell(0x71, new byte[0]);
						}
						dropSessions();
					}
				}
			} catch (IOException e) {
			}
			close();
		}

		boolean crcOk(byte[] f) {
			CRC32 c = new CRC32();
			c.update(f, 0, f.length - 4);
			return c.getValue() == Tool.getLong(f, f.length - 4, 4);
		}

		/** Serves one request: the reply status, its payload in p[0]. */
		int handle(byte[] f, byte[][] p) {
			int op = Tool.getInt(f, 4, 2);
			Unit u = unit(Tool.getInt(f, 40, 4));
			switch (op) {
			case 0x32: // login
				int want = f[42] * 256 + f[43], have = v32 ? 0x302 : 0x304;
				if (want > have) {
					return 347;
				}
				evtSize = want >= 0x304 ? EVT34 : EVT32;
				p[0] = new byte[] {(byte) (have >> 8), (byte) have, 0, 0, 3, (byte) have, 1, 0};
				return 350;
			case 0x33: // logout
				registered.clear();
				unlockAll();
				return 350;
			case 0x05: // getAllComm
				p[0] = new byte[48 * units.size()];
				for (int i = 0; i < units.size(); i++) {
					Controller c = ((Unit) units.get(i)).ctrl;
					p[0][i * 48 + 1] = 1;
					Tool.setValue(p[0], c.deviceID, i * 48 + 4, 4);
					Tool.setValue(p[0], c.uid, i * 48 + 36, 4);
				}
				return 350;
			case 0x50: // getAllDevices
				List rows = new ArrayList();
				for (Object o : units) {
					Controller c = ((Unit) o).ctrl;
					rows.add(new Object[] {c.deviceID, c.uid, so.getLocalAddress().getAddress(),
						port, ssl});
				}
				if (f[40] != 0) {
					rows.addAll(primaries);
				}
				p[0] = new byte[16 * rows.size()];
				for (int i = 0; i < rows.size(); i++) {
					Object[] r = (Object[]) rows.get(i);
					Tool.setValue(p[0], (Integer) r[0], i * 16, 4);
					Tool.setValue(p[0], (Integer) r[1], i * 16 + 4, 4);
					Tool.setValue(p[0], (byte[]) r[2], i * 16 + 8, 4);
					Tool.setValue(p[0], (Integer) r[3], i * 16 + 12, 2);
					p[0][i * 16 + 14] = (byte) ((Boolean) r[4] ? 1 : 0);
				}
				return 350;
			case 0x53: // addPrimary
				primaries.add(new Object[] {0, 0, Tool.getByte(f, 40, 4), Tool.getInt(f, 44, 2),
					false});
				return 350;
			case 0x54: // addProxy
				proxies.add(Tool.getIPString(f, 40));
				System.out.println("proxies: " + proxies);
				return 350;
			case 0x68: // agentAuthenticate
				return password(f, 40, 41).equals(agentPwd) ? 350 : 345;
			case 0x69: // setAgentPassWD
				agentPwd = password(f, 40, 41);
				return 350;
			case 0x66: // getConfigInfor
				p[0] = Arrays.copyOf(config, 12 + 8 * units.size());
				for (int i = 0; i < units.size(); i++) {
					Unit x = (Unit) units.get(i);
					Tool.setValue(p[0], x.ctrl.uid, 12 + i * 8, 4);
					Tool.setValue(p[0], x.pull, 16 + i * 8, 2);
				}
				return 350;
			case 0x67: // saveConfigInfor
				System.arraycopy(f, 40, config, 0, 12);
				return 350;
			case 0x65: // pullEventPeriod
				for (Object o : units) {
					if (((Unit) o).ctrl.uid == Tool.getInt(f, 40, 4)) {
						((Unit) o).pull = Tool.getInt(f, 44, 2);
						return 350;
					}
				}
				return 349;
			case 0x61: // reset
				return 350;
			}
			if (u == null) {
				return op == 0x08 || op == 0x0b || op == 0x09 || op == 0x49 || op == 0x36 ||
					op == 0x3a || op == 0x37 || op == 0x48 || op == 3 || op == 4 ? 349 : 348;
			}
			switch (op) {
			case 0x08: // register
				registered.add(u.ctrl.deviceID);
				p[0] = new byte[20];
				synchronized (RaidAgent.this) {
					Tool.setValue(p[0], u.ctrl.deviceID, 0, 4);
					Tool.setValue(p[0], u.next, 4, 4);
					Tool.setValue(p[0], u.first, 16, 4);
				}
				return 350;
			case 0x0b: // unRegister
				registered.remove(u.ctrl.deviceID);
				return 350;
			case 0x09: // getEvent: start index at 44, records from 48
				synchronized (RaidAgent.this) {
					long start = Math.max(Tool.getLong(f, 44, 4), u.first);
					int max = Tool.getInt(f, 16, 4), cap = (MAXPACKET - 52) / evtSize;
					int n = (int) Math.max(0, Math.min(u.next - start, Math.min(cap,
						max > 0 ? max : cap)));
					p[0] = new byte[8 + n * evtSize];
					Tool.setValue(p[0], u.ctrl.deviceID, 0, 4);
					Tool.setValue(p[0], start, 4, 4);
					for (int i = 0; i < n; i++) {
						System.arraycopy(u.log.get((int) (start - u.first) + i), 0, p[0],
							8 + i * evtSize, evtSize);
					}
				}
				return 350;
			case 0x49: // clearLog: events before the index go, all of them for 0
				synchronized (RaidAgent.this) {
					long to = Tool.getLong(f, 44, 4), n = u.log.size();
					if (to == 0) {
						u.log.clear();
						u.next = u.first = 0;
					}
					while (u.first < Math.min(to, u.next)) {
						u.log.remove(0);
						u.first++;
					}
					p[0] = new byte[8];
					Tool.setValue(p[0], u.ctrl.deviceID, 0, 4);
					Tool.setValue(p[0], n - u.log.size(), 4, 4);
				}
				return 350;
			case 0x48: // authenticate
				return password(f, 48, 52).equals(u.password) ? 350 : 345;
			case 0x36: // lock
			case 0x3a: // forceLock
				if (!password(f, 48, 52).equals(u.password)) {
					return 345;
				}
				synchronized (u) {
					Session other = u.lockHolder;
					if (other != null && other != this) {
						if (op == 0x36) {
							return 346;
						}
						byte[] b = new byte[4];
						Tool.setValue(b, u.ctrl.deviceID, 0, 4);
						other.tell(0x3b, b);
					}
					u.lockHolder = this;
				}
				return 350;
			case 0x37: // unLock
				synchronized (u) {
					if (u.lockHolder == this) {
						u.lockHolder = null;
					}
				}
				return 350;
			case 3: // pass-through needing the lock
			case 4: // pass-through
				if (op == 3 && u.lockHolder != this) {
					return 346;
				}
				p[0] = u.ctrl.passThrough(Tool.getByte(f, 48, Tool.getInt(f, 44, 2)),
					Tool.getInt(f, 16, 4));
				return 350;
			}
			return 348;
		}

		byte[] reply(byte[] req, int status, byte[] payload) {
			byte[] r = new byte[44 + payload.length];
			System.arraycopy(req, 0, r, 0, 16);
			Tool.setValue(r, status, 16, 4);
			Tool.setValue(r, payload.length, 20, 4);
			System.arraycopy(payload, 0, r, 40, payload.length);
			if (!ssl) {
				CRC32 c = new CRC32();
				c.update(r, 0, r.length - 4);
				Tool.setValue(r, c.getValue(), r.length - 4, 4);
			}
			return r;
		}

		synchronized void send(byte[] b) throws IOException {
			out.write(b);
			out.flush();
		}

		/**
		 * Sends a notify (sequence 0), with a pause before and after it.
		 */
		synchronized void tell(int op, byte[] payload) {
			byte[] h = new byte[40];
			h[0] = (byte) 0xfa;
			h[1] = (byte) 0xae;
			h[2] = 0x28;
			Tool.setValue(h, op, 4, 2);
			try {
				Thread.sleep(30);
				send(reply(h, 350, payload));
				Thread.sleep(30);
			} catch (Exception e) {
			}
		}

		void unlockAll() {
			for (Object o : units) {
				synchronized (o) {
					if (((Unit) o).lockHolder == this) {
						((Unit) o).lockHolder = null;
					}
				}
			}
		}

		void close() {
			synchronized (sessions) {
				sessions.remove(this);
			}
			unlockAll();
			try {
				so.close();
			} catch (IOException e) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 58632, controllers = 1;
		boolean ssl = false, v32 = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--ssl")) {
				ssl = true;
			} else if (args[i].equals("--v32")) {
				v32 = true;
			} else if (args[i].equals("--controllers")) {
				controllers = Integer.parseInt(args[++i]);
			} else {
				port = Integer.parseInt(args[i]);
			}
		}
		RaidAgent agent = new RaidAgent(port, ssl, v32, controllers);
		agent.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && agent.command(line)) {
		}
	}
}
