/*
 * Sends queued event batches by email over a hand-driven SMTP conversation. initialize reads the
 * server, the sender, the subject and the recipients from configuration, checks once that the
 * server port accepts a connection, and starts the thread. run takes one batch at a time from the
 * shared queue. For each severity 1 to 3 it builds a mail body and sends it to the recipients
 * registered at that level. Each mail opens its own connection in startMailSocket, talks to the
 * server in mailSend and closes in closeMailSocket, and those three methods share the socket,
 * reader and writer fields.
 */
package com.quadefen.Jnpc.utl;

import jalterix.event.Event;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

public class Email extends ServiceBase {
	/**
	 * Rebuilt from empty for every severity pass in run, so between passes it holds the body of
	 * the last mail built.
	 */
	public String m_strContent = "";

	/**
	 * Created per mail by startMailSocket and reset to null by closeMailSocket, together with
	 * input and output.
	 */
	Socket m_socket;
	BufferedReader input;
	PrintWriter output;
	int m_portSmtp;
	String m_strSmtpSvr;
	String m_subject;
	String m_strSender;
	boolean m_bUpdate = false;

	public Email() {
		super("EMAIL");
		m_socket = null;
		// Port 25 is the standard SMTP port and is never changed by the shown code.
		m_portSmtp = 25;
	}

	protected void EvtNotifyProc(int deviceId, ArrayList events) {
	}

	/**
	 * Subject and sender changes apply to the next mail, because run and mailSend read these
	 * fields each time. A new server name is stored before reconnecting, so even when the
	 * reconnect fails and -1 is returned, later mails from startMailSocket use the new name. An
	 * unchanged server name returns -1 without reconnecting.
	 */
	protected int UpdateNotifyProc(String key, String value, String oldValue) {
		if (key.compareTo("EMAIL_SUBJECT") == 0) {
			m_subject = value;
		} else if (key.compareTo("EMAIL_SENDER_MAIL_BOX") == 0) {
			m_strSender = value;
		} else if (key.compareTo("EMAIL_SMTP_SERVER") == 0) {
			if (value.compareTo(m_strSmtpSvr) == 0)
				return -1;
			m_strSmtpSvr = value;
			try {
				m_socket.close();
				m_socket = new Socket(m_strSmtpSvr, m_portSmtp);
				// A timeout of 0 means reads block without limit; startMailSocket replaces this
				// socket with one that uses a one-minute timeout.
				m_socket.setSoTimeout(0);
				input = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
				output = new PrintWriter(m_socket.getOutputStream(), true);
			} catch (Exception e) {
				return -1;
			}
		}

		return 0;
	}

	public void cleanup() {
		interrupt();
		clearQueue();
	}

	/**
	 * Sends QUIT and reads one reply before closing. Failures there are ignored, so the socket and
	 * streams are still closed. The fields are nulled so the next mail starts from a fresh
	 * startMailSocket.
	 */
	void closeMailSocket() {
		try {
			String cmd = "quit\r\n";
			output.write(cmd);
			output.flush();
			input.readLine();
		} catch (Exception e) {
		}
		try {
			if (m_socket != null) {
				m_socket.close();
				input.close();
				output.close();

				m_socket = null;
				input = null;
				output = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns false, without starting the thread, when the server or sender is empty or the probe
	 * connection fails; an empty subject is allowed.
	 */
	public boolean initialize() {
		// set to feedback thread count
		ConfigHandler.setEnabled(ConfigHandler.EMAIL, false);

		m_strSmtpSvr = NpcMain.cfgHandler().getProperty("EMAIL_SMTP_SERVER", "");
		if (m_strSmtpSvr.length() == 0) {
			NpcMain.writeLog("SMTP server is not exist!");
			return false;
		}

		m_strSender = NpcMain.cfgHandler().getProperty("EMAIL_SENDER_MAIL_BOX", "");
		if (m_strSender.length() == 0) {
			NpcMain.writeLog("Sender mail box is not exist!");
			return false;
		}

		m_subject = NpcMain.cfgHandler().getProperty("EMAIL_SUBJECT", "");

		// load recipient list
		getRecipAndSeverity("Email", "EMAIL_RECIPIENT");

		// verify connection to SMTP server when startup
		try {
			// This probe only tests reachability and is closed at once; real mail uses per-mail
			// sockets.
			Socket socket = new Socket(m_strSmtpSvr, m_portSmtp);
			socket.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}

		start();
		return true;
	}

	/**
	 * Returns the last reply line from the server, or null when any read or write throws. run
	 * treats a reply starting with "250 " as success. The order is greeting "220 ", HELO "250 ",
	 * MAIL FROM "250 ", RCPT per address, DATA "354 ", then the body.
	 */
	String mailSend(ArrayList mailAddr, String subject, String content) {
		// set HELO command
		String cmd = "HELO jnpc\r\n";
		int indexTo = 0;
		String recv = null;
		try {
			// A multi-line greeting sends "220-" lines and ends with "220 "; for example,
			// "220-ready" then "220 ok" exits the loop on the second line.
			for (;;) {
				recv = input.readLine();

				if (recv.startsWith("220-") == false) {
					break;
				}
			}

			if (!recv.startsWith("220 ")) {
				return recv;
			}

			output.write(cmd);
			output.flush();
			recv = input.readLine();

			if (!recv.startsWith("250 ")) {
				return recv;
			}

		} catch (Exception e) {
			return null;
		}

		// With an empty recipient list the method stops here, returning the "250 " HELO reply, so
		// run logs nothing.
		if (indexTo >= mailAddr.size()) {
			return recv;
		}

		try {
			// set MAIL command
			cmd = "MAIL FROM: <" + m_strSender + ">\r\n";

			output.write(cmd);
			output.flush();
			recv = input.readLine();

			if (!recv.startsWith("250 ")) {
				return recv;
			}

			int successSend = 0;
			// A 452 reply stops further RCPT commands, any 250 reply counts as accepted, and other
			// rejections are skipped. Example: for three addresses answered 250, 550 and 250,
			// successSend is 2 and DATA proceeds.
			for (int i = indexTo; i < mailAddr.size(); i++) {
				indexTo++;
				// set RCPT command
				cmd = "RCPT TO: <" + (String) mailAddr.get(i) + ">\r\n";
				output.write(cmd);
				output.flush();

				recv = input.readLine();

				// overload problem!
				if (recv.startsWith("452")) {
					break;
				}

				if (recv.startsWith("250")) {
					successSend++;
				}
			}

			// If no recipient was accepted, the last RCPT reply is returned, and run logs it.
			if (successSend == 0) {
				return recv;
			}

			// set DATA command
			cmd = "DATA\r\n";
			output.write(cmd);
			output.flush();
			recv = input.readLine();

			if (!recv.startsWith("354 ")) {
				return recv;
			}

			// A blank line after the Subject header separates the headers from the body, and a
			// line holding only "." ends the DATA section.
			cmd = "Subject: " + subject + "\r\n\r\n\r\n";
			cmd += content;
			cmd += "\r\n.\r\n";
			output.write(cmd);
			output.flush();
			recv = input.readLine();

			if (!recv.startsWith("250 ")) {
				return recv;
			}

			return recv;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void run() {
		System.out.println("Email module start...");
		ConfigHandler.setEnabled(ConfigHandler.EMAIL, true);

		ArrayList queueOBj = getQueueObj();

		try {
			ArrayList recvList = new ArrayList();
			// Polls every 100 ms until interrupted; an interrupt during the sleep lands in the
			// InterruptedException handler and ends the loop.
			while (!this.currentThread().isInterrupted()) {
				ArrayList evts = null;
				// Only taking the batch holds the queue lock, so eventsNotify and cleanup never wait
				// on the SMTP server.
				synchronized (queueOBj) {
					// remove the event objects.
					if (queueOBj.size() > 0)
						evts = (ArrayList) queueOBj.remove(0);
				}
				if (evts != null) {

					// from severity loop

					for (int s = 1; s <= 3; s++) {
						recvList.clear();
						m_strContent = "";
						for (int i = 0; i < evts.size(); i++) {
							Event evt = (Event) evts.get(i);
							if (evt.evtTime.severity >= s) {
								m_strContent = m_strContent + "ID " + m_nDeviceId + ", " + evt.evtString + "\r\n";
							}
						}

						if (m_strContent.length() == 0)
							continue;

						// Create recipient list [receive severity]
						for (int i = 0; i < m_vRecipient.size(); i++) {
							String recip = (String) m_vRecipient.get(i);
							if (recip.length() == 0)
								continue;

							int severity = ((Integer) m_vSeverity.get(i)).intValue();
							if (severity == s) {
								recvList.add(recip);
							}
						}

						// A separate connection is opened and closed for each severity level that
						// has content.
						if (startMailSocket() == false) {
							NpcMain.writeLog("Email: connect to SMTP server failed, in severity " + s);
						} else {
							String recv = mailSend(recvList, m_subject, m_strContent);
							if (recv == null) {
								NpcMain.writeLog("Error to send email, in severity " + s);
							} else {
								// A "250 " final reply means the server accepted the message; any
								// other reply line is written to the log.
								if (recv.startsWith("250 ")) {

								} else {
									NpcMain.writeLog(recv);
								}
							}
							closeMailSocket();
						}
					}
				}

				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// this thread is terminated.
		} catch (Exception e) {
			// Any exception other than an interrupt also ends the loop, so the thread stops rather
			// than skipping just the batch.
			e.printStackTrace();
		}

		// Cleared on exit so the flag shows that the thread is no longer running.
		ConfigHandler.setEnabled(ConfigHandler.EMAIL, false);
	}

	/**
	 * Returns false on IOException; the writer auto-flushes on println, although mailSend also
	 * flushes explicitly.
	 */
	boolean startMailSocket() {
		try {
			m_socket = new Socket(m_strSmtpSvr, m_portSmtp);
			// a server that stops answering fails the mail after a minute
			m_socket.setSoTimeout(60 * 1000);
			input = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
			output = new PrintWriter(m_socket.getOutputStream(), true);
			return true;
		} catch (IOException e1) {
			return false;
		}
	}
}
