/*
 * Imitates the MSN client with no network connection: login reports success, or an error for an
 * empty password, to the listeners at once, and doCall opens a local session and reports it at
 * once, whereas the real library exchanges these steps with the MSN servers.
 */
package rath.msnm;

import java.io.IOException;
import java.util.ArrayList;

import rath.msnm.entity.MsnFriend;
import rath.msnm.event.MsnAdapter;

/**
 * Stand-in for the MSN library's messenger (rath.msnm), written from the calls in
 * com.quadefen.Jnpc.utl.Msn: no server; login answers through the listeners (loginComplete, or
 * loginError("911") for an empty password), doCall opens a session and reports whoJoinSession.
 */
public class MSNMessenger
{
	String m_loginName;
	String m_password;
	String m_status = "NLN";
	boolean m_loggedIn = false;
	ArrayList m_listeners = new ArrayList();
	ArrayList m_sessions = new ArrayList();

	public MSNMessenger(String loginName, String password)
	{
		m_loginName = loginName;
		m_password = password;
	}

	public void addMsnListener(MsnAdapter l)
	{
		m_listeners.add(l);
	}

	public void setInitialStatus(String status)
	{
		m_status = status;
	}

	public void login(String loginName, String password)
	{
		m_loginName = loginName;
		m_password = password;
		if (password == null || password.length() == 0)
		{
			for (int i = 0; i < m_listeners.size(); i++)
				((MsnAdapter) m_listeners.get(i)).loginError("911");
			return;
		}
		m_loggedIn = true;
		System.out.println("MSN " + loginName + " logged in, status " + m_status);
		for (int i = 0; i < m_listeners.size(); i++)
			((MsnAdapter) m_listeners.get(i)).loginComplete(new MsnFriend(loginName));
	}

	public synchronized void logout()
	{
		if (!m_loggedIn)
			return;
		m_loggedIn = false;
		while (m_sessions.size() > 0)
			((SwitchboardSession) m_sessions.get(0)).close();
		System.out.println("MSN " + m_loginName + " logged out");
		for (int i = 0; i < m_listeners.size(); i++)
			((MsnAdapter) m_listeners.get(i)).logoutNotify();
	}

	public boolean isLoggedIn()
	{
		return m_loggedIn;
	}

	public synchronized SwitchboardSession findSwitchboardSession(String loginName)
	{
		for (int i = 0; i < m_sessions.size(); i++)
		{
			SwitchboardSession ss = (SwitchboardSession) m_sessions.get(i);
			if (ss.m_friend.getLoginName().equals(loginName))
				return ss;
		}
		return null;
	}

	public void doCall(String loginName) throws IOException
	{
		if (!m_loggedIn)
			throw new IOException("MSN not logged in");
		SwitchboardSession ss = new SwitchboardSession(this, new MsnFriend(loginName));
		synchronized (this)
		{
			m_sessions.add(ss);
		}
		System.out.println("MSN session with " + loginName + " opened");
		for (int i = 0; i < m_listeners.size(); i++)
		{
			MsnAdapter l = (MsnAdapter) m_listeners.get(i);
			l.switchboardSessionStarted(ss);
			l.whoJoinSession(ss, ss.m_friend);
		}
	}
}
