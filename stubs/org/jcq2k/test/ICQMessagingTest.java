package org.jcq2k.test;

/**
 * Stand-in for the ICQ library's (jcq2k) test settings that com.quadefen.Jnpc.utl.Icq2k reads:
 * the network class to instantiate and the contact list login ids (comma separated).
 */
public class ICQMessagingTest {

	public static final String REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME = "org.jcq2k.MessagingNetwork";

	public static final String REQPARAM_CONTACT_LIST_LOGIN_IDS = "";
}
