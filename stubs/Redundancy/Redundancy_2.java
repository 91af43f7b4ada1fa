package Redundancy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Stand-in for the redundancy library: one node of a primary/backup group. It tries the peers of
 * the list (in rank order; the node's own address may be in it) at the port: a peer that greets
 * it as server makes it a client, else it becomes the server. The server sends a heartbeat every
 * BEAT_MS; a client that misses timeoutTimes of them takes over. A client that ranks above the
 * server asks it to release the service once its config sync has finished (handback).
 * On the wire the library's own packets are 4 bytes: fa ec, type, 0. The rest of the stream is
 * the listener's (its packets start fa ee), handed over cut at the next fa ee or fa ec, at most
 * packSize bytes a packet.
 */
public class Redundancy_2 extends Thread {
	static final int HELLO = 1, BEAT = 2, RELEASE = 3, RELEASED = 4;
	static final int BEAT_MS = 1000;

	int port, timeoutTimes, packSize;
	ArrayList peers = new ArrayList();
	int rank;
	InetAddress own;
	RedandantListener listener;
	ServerSocket server;
	ArrayList clients = new ArrayList();
	volatile Socket requester;

	public Redundancy_2(int port, int timeoutTimes, int packSize, ArrayList peerIpList,
			RedandantListener listener) throws RedundantException {
		if (port < 1 || port > 65535 || timeoutTimes < 1 || packSize < 4 || peerIpList == null
				|| peerIpList.isEmpty() || listener == null)
			throw new RedundantException("Redundancy: bad arguments");
		this.port = port;
		this.timeoutTimes = timeoutTimes;
		this.packSize = packSize;
		this.listener = listener;
		rank = peerIpList.size();
		for (int i = 0; i < peerIpList.size(); i++) {
			try {
				InetAddress a = InetAddress.getByName((String) peerIpList.get(i));
				peers.add(a);
				if (own == null && NetworkInterface.getByInetAddress(a) != null) {
					own = a;
					rank = i;
				}
			} catch (IOException e) {
				throw new RedundantException("Redundancy: bad peer " + peerIpList.get(i));
			}
		}
		setDaemon(true);
		start();
	}

	public void run() {
		int tries = 1;
		try {
			while (true) {
				Socket s = findServer(tries);
				tries = 1;
				if (s != null && !client(s)) {
					// lower ranks look for a new server a little later
					sleep(BEAT_MS * rank);
					continue;
				}
				serve(s != null);
				// released the service: give the requester time to take it
				tries = timeoutTimes + 3;
			}
		} catch (Exception e) {
			listener.systemTerminated(e);
		}
	}

	/** A socket to the peer that greets as server, null when none does in the given rounds */
	Socket findServer(int tries) throws InterruptedException {
		for (int t = 0; t < tries; t++) {
			if (t > 0)
				sleep(BEAT_MS);
			for (int i = 0; i < peers.size(); i++) {
				if (i == rank)
					continue;
				Socket s = new Socket();
				try {
					s.connect(new InetSocketAddress((InetAddress) peers.get(i), port), BEAT_MS);
					s.setSoTimeout(BEAT_MS * 2);
					byte[] b = new byte[4];
					new DataInputStream(s.getInputStream()).readFully(b);
					if (b[0] == (byte) 0xfa && b[1] == (byte) 0xec && b[2] == HELLO)
						return s;
				} catch (IOException e) {
					// not a server
				}
				close(s);
			}
		}
		return null;
	}

	/** Client of the server on s: true when it hands the service to this node, false when lost */
	boolean client(Socket s) throws Exception {
		listener.serverConnected(s);
		if (rank < peers.indexOf(s.getInetAddress())) {
			listener.prepareSendReleaseRequest();
			send(s, RELEASE);
		}
		Link link = new Link(s);
		s.setSoTimeout(BEAT_MS * 3 / 2);
		for (int misses = 0; misses < timeoutTimes;) {
			int t;
			try {
				t = link.next(false);
			} catch (SocketTimeoutException e) {
				misses++;
				continue;
			} catch (IOException e) {
				t = -1;
			}
			if (t == RELEASED) {
				close(s);
				return true;
			}
			if (t == -1) {
				misses++;
				sleep(BEAT_MS * 3 / 2);
			} else
				misses = 0;
		}
		close(s);
		listener.clientTimeout();
		return false;
	}

	/** Serves until a higher-ranked client takes the service over */
	void serve(boolean handedOver) throws Exception {
		ServerSocket ss = new ServerSocket();
		ss.bind(own == null ? new InetSocketAddress(port) : new InetSocketAddress(own, port));
		server = ss;
		if (handedOver)
			listener.systemRestarted();
		listener.serverOnlined();
		new Thread(() -> beat(ss)).start();
		try {
			while (true) {
				Socket c = ss.accept();
				send(c, HELLO);
				synchronized (clients) {
					clients.add(c);
				}
				listener.newConnectionAccepted(c);
				new Thread(() -> serveClient(c, ss)).start();
			}
		} catch (SocketException e) {
			if (requester == null)
				throw e;
		}
		try {
			send(requester, RELEASED);
		} catch (IOException e) {
			// the requester is gone: rejoin and serve again if nobody answers
		}
		requester = null;
		ArrayList list;
		synchronized (clients) {
			list = new ArrayList(clients);
			clients.clear();
		}
		listener.systemRestart(list);
		for (int i = 0; i < list.size(); i++)
			close((Socket) list.get(i));
		sleep(BEAT_MS);
	}

	void beat(ServerSocket ss) {
		while (!ss.isClosed()) {
			ArrayList list;
			synchronized (clients) {
				list = new ArrayList(clients);
			}
			for (int i = 0; i < list.size(); i++) {
				try {
					send((Socket) list.get(i), BEAT);
				} catch (IOException e) {
					drop((Socket) list.get(i));
				}
			}
			try {
				sleep(BEAT_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	void serveClient(Socket c, ServerSocket ss) {
		try {
			Link link = new Link(c);
			for (int t; (t = link.next(true)) != -1;) {
				if (t == RELEASE && requester == null) {
					requester = c;
					ss.close();
				}
			}
		} catch (IOException e) {
			// connection lost
		}
		if (c != requester)
			drop(c);
	}

	void drop(Socket c) {
		synchronized (clients) {
			clients.remove(c);
		}
		close(c);
	}

	static void send(Socket s, int type) throws IOException {
		s.getOutputStream().write(new byte[] {(byte) 0xfa, (byte) 0xec, (byte) type, 0});
	}

	static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** One peer's stream: passes the listener's packets on, gives the library's own */
	class Link {
		Socket s;
		InputStream in;
		byte[] buf = new byte[packSize];
		int n;

		Link(Socket s) throws IOException {
			this.s = s;
			in = s.getInputStream();
		}

		boolean mark(int i, int b) {
			return i + 1 < n && buf[i] == (byte) 0xfa && buf[i + 1] == (byte) b;
		}

		/** The type of the next own packet, -1 at the end of the stream */
		int next(boolean server) throws IOException {
			while (true) {
				if (n >= 4 && mark(0, 0xec)) {
					int t = buf[2];
					cut(4);
					return t;
				}
				if (n >= 2 && !mark(0, 0xec)) {
					int e = 1;
					while (e < n && !mark(e, 0xee) && !mark(e, 0xec))
						e++;
					if (e < n || n == buf.length || in.available() == 0) {
						byte[] d = new byte[packSize];
						System.arraycopy(buf, 0, d, 0, e);
						cut(e);
						if (server)
							listener.serverRecv(s, d, e);
						else
							listener.clientRecv(s, d, e);
						continue;
					}
				}
				int r = in.read(buf, n, buf.length - n);
				if (r < 0)
					return -1;
				n += r;
			}
		}

		void cut(int k) {
			System.arraycopy(buf, k, buf, 0, n - k);
			n -= k;
		}
	}
}
