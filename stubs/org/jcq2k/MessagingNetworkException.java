package org.jcq2k;

/**
 * Stand-in for the ICQ library's (jcq2k) failure of a network operation.
 */
public class MessagingNetworkException extends Exception {

	public MessagingNetworkException(String msg) {
		super(msg);
	}
}
