package org.jcq2k;

/**
 * Stand-in for the ICQ library's (jcq2k) listener, with the callbacks
 * com.quadefen.Jnpc.utl.Icq2k implements.
 */
public interface MessagingNetworkListener {

	void contactsReceived(byte networkId, String from, String to,
			String[] contactsUins, String[] contactsNicks);

	void messageReceived(byte networkId, String from, String to, String text);

	void statusChanged(byte networkId, String srcLoginId, String dstLoginId,
			int status, int reasonCategory, String reasonMessage);
}
