package com.quadefen.Jnpc.utl;

import jalterix.event.Event;

import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.Hashtable;

import rath.msnm.MSNMessenger;
import rath.msnm.SwitchboardSession;
import rath.msnm.entity.MsnFriend;
import rath.msnm.event.MsnAdapter;
import rath.msnm.ftp.FileMessageProcessor;
import rath.msnm.msg.MimeMessage;

/**
 * Forwards queued events as MSN messages. m_sessionMap maps a recipient login name to its
 * switchboard session, and only mapped recipients receive messages.
 */
public class Msn extends ServiceBase
{
	MSNMessenger msnm = new MSNMessenger("", "");

	// how many times to re-try if login fail
	static int RETRY_COUNT = 5;

	// how much time(sec) to re-try if login fail
	static int RETRY_TIME = 10;

	String m_handle;
	String m_password;
	Hashtable m_sessionMap;
	/**
	 * loginMsn sets this to false before each attempt. The listener sets it to true on success or
	 * error, and loginMsn polls it.
	 */
	boolean m_loginHandled; // indicated whether login exception be handle.
	boolean m_loginFailed; // for observer whether login failed or not.
	String m_strContent;
	Msn m_currentObj; // msn object

	public Msn()
	{
		super("MSN");

		m_loginHandled = true;
		m_loginFailed = false;
		m_strContent = "";
		m_currentObj = this;
		m_sessionMap = new Hashtable();
	}

	protected void EvtNotifyProc(int deviceId, ArrayList vEvent)
	{
	}

	protected int UpdateNotifyProc(String variableName, String newVal,
			String oldVal)
	{
		// A credential change drops all sessions, logs out, waits 2 seconds, then logs in again
		// with retries and, once logged in, requests the recipients' sessions again.
		if (variableName.compareTo("MSN_USERNAME") == 0
				|| variableName.compareTo("MSN_PASSWORD") == 0)
		{
			try
			{
				if (variableName.compareTo("MSN_USERNAME") == 0)
					m_handle = newVal;
				else if (variableName.compareTo("MSN_PASSWORD") == 0)
					m_password = newVal;

				m_sessionMap.clear();
				msnm.logout();
				
				try
				{
             		Thread.sleep(2000);//millisecond*second
				}
				catch(Exception e){return -1;}  				
			 
				if (loginMsn(m_handle, m_password))
					buildSessions(null);
			} catch (Exception e)
			{
				return -1;
			}
			return 0;
		} else if (variableName.startsWith("MSN_RECIPIENT"))
		{
			String loginName = "";
			if (oldVal != null)
				loginName = oldVal.substring(0, oldVal.lastIndexOf(","));

			if (m_sessionMap.containsKey(loginName) && oldVal != null)
			{
				SwitchboardSession session = (SwitchboardSession) m_sessionMap
						.get(loginName);

				try
				{
					// An empty new value removes that recipient's session.
					if (newVal.length() == 0)
					{
						session.close();
						m_sessionMap.remove(loginName);
						return 0;
					}

					String newName = newVal.substring(0, newVal.lastIndexOf(","));
					if (m_sessionMap.containsKey(newName))
						return 0;

					// A renamed recipient has its old session closed and a new one requested.
					if (newName.compareTo(loginName) != 0)
					{
						session.close();
						m_sessionMap.remove(loginName);
						buildSessions(newName);
					}
				} catch (Exception e)
				{
				}
				return 0;
			} else
			{
				// With no tracked old session, a session is requested for the new name unless one
				// already exists; an empty new value has none to request.
				if (newVal.length() == 0)
					return 0;
				String newName = newVal.substring(0, newVal.lastIndexOf(","));
				if (m_sessionMap.containsKey(newName))
					return 0;
				buildSessions(newName);
			}
		}
		return 0;
	}

	/**
	 * 按current recipient list build session if loginName is null, <br>
	 * and build the specified loginName if specified
	 * 
	 * @param loginName
	 *            recipient login name
	 */
	private void buildSessions(String loginName)
	{
		try
		{
			SwitchboardSession ss;
			if (loginName == null)
			{
				for (int i = 0; i < m_vRecipient.size(); i++)
				{
					String name = (String) m_vRecipient.get(i);

					if ((ss = msnm.findSwitchboardSession(name)) != null)
					{
						if (!m_sessionMap.containsKey(name))
							m_sessionMap.put(name, ss);
					} else
					{
						msnm.doCall(name);
					}
				}
			} else
			{
				if ((ss = msnm.findSwitchboardSession(loginName)) != null)
				{
					if (!m_sessionMap.containsKey(loginName))
						m_sessionMap.put(loginName, ss);
				} else
				{
					msnm.doCall(loginName);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void cleanup()
	{
		interrupt();
		msnm.logout();
		msnm = null;
		clearQueue();
		System.out.println("MSN module stop...");
		ConfigHandler.setEnabled(ConfigHandler.MSN, false);
	}

	public boolean initialize()
	{
		ConfigHandler.setEnabled(ConfigHandler.MSN, false);

		m_handle = NpcMain.cfgHandler().getProperty("MSN_USERNAME", "");
		if (m_handle.length() == 0)
		{
			NpcMain.writeLog("No MSN username, can't use the MSN service.");
			return false;
		}
		m_password = NpcMain.cfgHandler().getProperty("MSN_PASSWORD", "");
		getRecipAndSeverity("MSN", "MSN_RECIPIENT");

		msnm.addMsnListener(new MsnListener());
		msnm.setInitialStatus("NLN");

		// do not auto-accept file transfers through msn
		FileMessageProcessor.setAutoReceive(false);
		start();

		return true;
	}

	// whether currently logged in to MSN
	boolean isLoginSucceeded()
	{
		return msnm.isLoggedIn();
	}

	// loop to login at most RETRY_COUNT times, return login result
	boolean loginMsn(String name, String password)
	{
		m_loginFailed = false;
	
		// Each attempt waits for the listener. On failure it sleeps RETRY_TIME seconds, so five
		// failures add 50 seconds of waiting.
		for (int nCount = 0; nCount < RETRY_COUNT; nCount++)
		{
			m_loginHandled = false;
			msnm.login(m_handle, m_password);

			try
			{
				// There is no timeout here; this returns only after a listener callback sets the
				// flag.
				while (!m_loginHandled)
					Thread.sleep(100);
				
				if (msnm.isLoggedIn())
					break;

				System.out.println("MSN will try login again after "
						+ RETRY_TIME + "sec...");

				Thread.sleep(RETRY_TIME * 1000);//millisecond*second
			} catch (Exception e)
			{
			}
		}

		return msnm.isLoggedIn();
	}

	public void run()
	{
		ConfigHandler.setEnabled(ConfigHandler.MSN, false);

		// preload the message class if it is available
		try
		{
			Class.forName("rath.jmsn.util.Msg");
		} catch (Exception e)
		{
		}

		/* Login to MSN server */
		if (!loginMsn(m_handle, m_password))
		{
			NpcMain.writeLog("MSN has failed after retrying " + RETRY_COUNT
					+ " times, service will be terminated");
			cleanUp();
			return;
		}

		try
		{
			Thread.sleep(6000);//millisecond*second
		} catch (Exception e)
		{
			return;
		}

		// build sessions
		buildSessions(null);

		System.out.println("MSN module start...");
		ConfigHandler.setEnabled(ConfigHandler.MSN, true);
		ArrayList queueOBj = getQueueObj();

		try
		{
			while (!Thread.currentThread().isInterrupted())
			{
				// Each queue entry is one list of events. Every non-empty recipient gets one
				// message holding the events at or above its own severity. The entry is removed
				// only after all recipients are served.
				synchronized (queueOBj)
				{
					if (queueOBj.size() > 0)
					{
						ArrayList evts = (ArrayList) queueOBj.get(0);

						for (int i = 0; i < m_vRecipient.size(); i++)
						{
							m_strContent = "";
							String recip = (String) m_vRecipient.get(i);
							if (recip.length() == 0)
								continue;

							int severity = (Integer) m_vSeverity.get(i);

							for (int j = 0; j < evts.size(); j++)
							{
								Event evt = (Event) evts.get(j);
								if (evt.evtTime.severity >= severity)
									m_strContent += "ID " + m_nDeviceId + ", "
											+ evt.evtString + "\r\n";
							}
							if (m_strContent.length() == 0)
								continue;
							
							sendMessage(recip, m_strContent);
						}
						queueOBj.remove(0);
					}
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException e)
		{
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		ConfigHandler.setEnabled(ConfigHandler.MSN, false);
	}

	// send message
	void sendMessage(String loginName, String messsage)
	{
		try
		{
			// Recipients without a mapped session are skipped, and their message is dropped.
			if (!m_sessionMap.containsKey(loginName))
			{
				System.out.print(loginName + " not in MSN session map");
				return;
			}

			SwitchboardSession session = (SwitchboardSession) m_sessionMap
					.get(loginName);

			MimeMessage msg = new MimeMessage(messsage);

			msg.setKind(2);
			msg.setEffectCode("");

			session.sendMessage(msg);
		} catch (Exception e)
		{
		}
	}
	
	class MsnListener extends MsnAdapter
	{
		/* when logged in, mark the login attempt as handled */
		public void loginComplete(MsnFriend friend)
		{
			System.out.println("MSN login completed");
			m_loginHandled = true;
		}

		public void loginError(String errorHeader)
		{
			if (errorHeader.equals("911"))
			{
				System.out.println("MSN login err.911 - Authentication failed");
			} else if (errorHeader.equals("921"))
			{
				System.out.println("MSN login err.921 - Server too busy");
			} else
			{
				System.out.println("MSN login err." + errorHeader);
			}

			m_loginFailed = true;
			m_loginHandled = true;
		}

		public void logoutNotify()
		{
			if (!m_loginFailed)
			{
			}
		}

		// switchboard session has started
		public void switchboardSessionStarted(SwitchboardSession session)
		{
		}

		/* someone joined a session, remember the session for that login name */
		public void whoJoinSession(SwitchboardSession session, MsnFriend friend)
		{
			String loginName = friend.getLoginName();

			if (!m_sessionMap.containsKey(loginName))
				m_sessionMap.put(loginName, session);
		}

		/* when someone left, we should remove it from the map */
		public void whoPartSession(SwitchboardSession session, MsnFriend friend)
		{
			// Only tracked names are re-called. The new session re-enters the map through
			// whoJoinSession.
			if (m_sessionMap.remove(friend.getLoginName()) == null)
			{
				return;
			}

			try
			{
				msnm.doCall(friend.getLoginName());
			} catch (Exception e)
			{
			}
		}

		public void allListUpdated()
		{
		}

		public void listOnline(MsnFriend friend)
		{
		}

		public void whoAddedMe(MsnFriend friend)
		{
		}
	}
}
