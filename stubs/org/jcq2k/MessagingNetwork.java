package org.jcq2k;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the ICQ library's messaging network (jcq2k), written from the calls in
 * com.quadefen.Jnpc.utl.Icq2k: an in-process network. Login refuses an empty password, messages
 * need the sender logged in and are written to stdout; a recipient logged in here receives them.
 */
public class MessagingNetwork {

	static final byte NETWORK_ID = 1;

	/** login id -> the network instance it is logged in on */
	static HashMap online = new HashMap();

	ArrayList listeners;

	public void init() {
		listeners = new ArrayList();
	}

	public void addMessagingNetworkListener(MessagingNetworkListener l) {
		listeners.add(l);
	}

	public void login(String loginId, String password, String[] contactList,
			int status) throws MessagingNetworkException {
		if (password == null || password.length() == 0)
			throw new MessagingNetworkException("login " + loginId
					+ " refused: wrong password");
		synchronized (online) {
			online.put(loginId, this);
		}
		System.out.println("ICQ " + loginId + " logged in");
		statusChanged(loginId, status);
	}

	public void logout(String loginId) throws MessagingNetworkException {
		synchronized (online) {
			if (online.get(loginId) != this)
				return;
			online.remove(loginId);
		}
		System.out.println("ICQ " + loginId + " logged out");
		statusChanged(loginId, 3);
	}

	public void sendMessage(String from, String to, String text)
			throws MessagingNetworkException {
		MessagingNetwork dst;
		synchronized (online) {
			if (online.get(from) != this)
				throw new MessagingNetworkException(from + " is not logged in");
			dst = (MessagingNetwork) online.get(to);
		}
		System.out.println("ICQ message from " + from + " to " + to + ":\n" + text);
		if (dst != null)
			for (int i = 0; i < dst.listeners.size(); i++)
				((MessagingNetworkListener) dst.listeners.get(i)).messageReceived(
						NETWORK_ID, from, to, text);
	}

	void statusChanged(String loginId, int status) {
		for (int i = 0; i < listeners.size(); i++)
			((MessagingNetworkListener) listeners.get(i)).statusChanged(
					NETWORK_ID, loginId, loginId, status, 0, null);
	}
}
