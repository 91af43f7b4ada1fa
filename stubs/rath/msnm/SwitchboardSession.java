package rath.msnm;

import java.io.IOException;

import rath.msnm.entity.MsnFriend;
import rath.msnm.msg.MimeMessage;

/**
 * Stand-in for the MSN library's (rath.msnm) chat session with one friend: a sent message is
 * written to stdout with its sender, recipient and text.
 */
public class SwitchboardSession
{
	MSNMessenger m_msnm;
	MsnFriend m_friend;
	boolean m_open = true;

	SwitchboardSession(MSNMessenger msnm, MsnFriend friend)
	{
		m_msnm = msnm;
		m_friend = friend;
	}

	public void sendMessage(MimeMessage msg) throws IOException
	{
		if (!m_open)
			throw new IOException("MSN session with " + m_friend.getLoginName() + " is closed");
		System.out.println("MSN message from " + m_msnm.m_loginName + " to "
				+ m_friend.getLoginName() + ":\n" + msg.getMessage());
	}

	public void close()
	{
		synchronized (m_msnm)
		{
			if (!m_open)
				return;
			m_open = false;
			m_msnm.m_sessions.remove(this);
		}
		System.out.println("MSN session with " + m_friend.getLoginName() + " closed");
	}
}
