package org.jcq2k.test;

/**
 * Stand-in for the ICQ library's (jcq2k) console test class; com.quadefen.Jnpc.utl.Icq2k names its
 * logger after it.
 */
public class ICQMessagingTest_Console {
}
