/*
 * Owns the socket to the agent and splits its traffic in two. The public constructor connects,
 * using SSL with a root certificate and client key loaded from classpath resources when the agent
 * uses SSL. It then starts two threads that share two synchronized lists. The receiver is a second
 * IOService built with the four-argument constructor, whose run reads frames; the notifier is a
 * NotifyHandleThread. Replies go to recBuf for sendAndReceive, and notifications go to notifyBuf
 * for NotifyHandleThread.
 */
package jalterix;

import COM.claymoresystems.ptls.SSLContext;
import COM.claymoresystems.ptls.SSLSocket;

import jalterix.message.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import tool.Tool;

public class IOService implements Runnable {
	Socket so;
	BufferedInputStream in;
	BufferedOutputStream out;
	Thread recThread, notifyThread;
	Agent agent;
	List recBuf, notifyBuf;

	Thread sesAlivedThread;
	//ssl stuff
	private final String root = "rootca.pem";
	private final String random = "random.pem";
	private final String keyfile = "client.pem";
	/**
	 * The key file password comes from the jalterix.keyPassword system property, with a default
	 * when it is unset.
	 */
	private final String password = System.getProperty("jalterix.keyPassword", "password");

	/**
	 * Receiver-side instance: it has only the input stream and the two queues, so only run is
	 * usable on it.
	 */
	public IOService(Agent a, BufferedInputStream in, List recBuf,
		List notifyBuf) {
		this.in = in;
		this.agent = a;
		this.recBuf = recBuf;
		this.notifyBuf = notifyBuf;
	}

	public IOService(Agent a, String ip, int port) throws IOException {
		if (a.useSSL) {
			System.out.println("use ssl");
			SSLContext ctx = new SSLContext();
			try {
				ctx.loadRootCertificates(IOService.class.getResource(root)
						.openStream());
				ctx.loadEAYKeyFile(IOService.class.getResource(keyfile)
						.openStream(), password);
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException();
			}
			so = new SSLSocket(ctx, ip, port);
		} else {
			System.out.println("not ssl");
			so = new Socket(ip, port);
		}
		agent = a;

		this.in = new BufferedInputStream(so.getInputStream());
		out = new BufferedOutputStream(so.getOutputStream());
		recBuf = Collections.synchronizedList(new LinkedList());
		notifyBuf = Collections.synchronizedList(new LinkedList());
		recThread = new Thread(new IOService(agent, in, recBuf, notifyBuf),
				"receiver");
		notifyThread = new Thread(new NotifyHandleThread(agent, notifyBuf,
					agent.evtObservable), "notifier");

		recThread.start();
		notifyThread.start();
	}

	public void close() {
		try {
			out.close();
			in.close();
			so.close();
			// Closing the socket ends the receiver's blocking read, and the notifier is stopped by
			// interrupt.
			notifyThread.interrupt();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	* check if the packet is notify or not
	* @param data
	* @return the result
	*/
	public boolean isNotifyData(byte[] data) {
		boolean rc = false;
		// A zero in the 4-byte field at offset 12 marks an unsolicited notification rather than a
		// reply.
		if (Tool.getInt(data, 12, 4) == 0) {
			rc = true;
		}
		return rc;
	}

	/**
	* only send data to server without waiting for a reply
	* @param data
	*/
	public synchronized void onlySend(byte[] data) throws AgentException {
		if (agent.IO_DOWN) {
			throw new AgentException(902, 0);
		}
		try {
			out.write(data);
			out.flush();
		} catch (IOException ex1) {
			throw new AgentException(902, 0);
		}
	}

	public void run() {
		int len = 0;
		byte[] buf = new byte[4096];
		try {
			// Each frame is queued as one packet: its 40-byte header, then the data (its size at
			// 20) and the 4-byte CRC.
			while ((len = in.readNBytes(buf, 0, 40)) == 40) {
				// A size field of 100 gives a 144-byte array, and a short read of the remainder
				// ends the loop.
				byte[] data = Arrays.copyOf(buf, 44 + Tool.getInt(buf, 20, 4));
				if (in.readNBytes(data, 40, data.length - 40) < data.length - 40) break;
				if (isNotifyData(data)) {
					notifyBuf.add(data);
				} else {
					recBuf.add(data);
				}
			}
		} catch (Exception ex) {
		}
		System.out.println("IOService stop");
		// Any end of input or read error marks the link down, so waiting and later requests fail
		// with 902.
		agent.IO_DOWN = true;
	}

	/**
	* send data to server and get the result
	* @param data send to server
	* @return returned value from server
	*/
	public synchronized Message sendAndReceive(byte[] data)
		throws AgentException {
		if (agent.IO_DOWN) {
			throw new AgentException(902, 0);
		}
		byte[] mes = null;
		boolean got = false;
		try {
			out.write(data);
			out.flush();
			// Polls recBuf every 5 ms and takes the oldest reply. Synchronization allows only one
			// outstanding request, so that reply belongs to it. If the link drops while waiting it
			// throws 902; an interrupt throws 901.
			while (!got) {
				if (agent.IO_DOWN) {
					throw new AgentException(902, 0);
				} else if (recBuf.size() != 0) {
					mes = (byte[])recBuf.get(0);
					recBuf.remove(mes);
					got = true;
				} else {
					Thread.currentThread().sleep(5);
				}
			}
		} catch (IOException ex1) {
			throw new AgentException(902, 0);
		} catch (InterruptedException ie) {
			throw new AgentException(901, 0);
		}
		return new Message(mes);
	}
}
