package rath.msnm.entity;

/**
 * Stand-in for the MSN library's (rath.msnm) contact, known by its login name.
 */
public class MsnFriend
{
	String m_loginName;

	public MsnFriend(String loginName)
	{
		m_loginName = loginName;
	}

	public String getLoginName()
	{
		return m_loginName;
	}
}
