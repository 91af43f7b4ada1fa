package rath.msnm.event;

import rath.msnm.SwitchboardSession;
import rath.msnm.entity.MsnFriend;

/**
 * Stand-in for the MSN library's (rath.msnm) listener adapter: the callbacks
 * com.quadefen.Jnpc.utl.Msn overrides, each doing nothing unless overridden.
 */
public class MsnAdapter
{
	public void loginComplete(MsnFriend own) {}

	public void loginError(String errorHeader) {}

	public void logoutNotify() {}

	public void switchboardSessionStarted(SwitchboardSession session) {}

	public void whoJoinSession(SwitchboardSession session, MsnFriend friend) {}

	public void whoPartSession(SwitchboardSession session, MsnFriend friend) {}

	public void allListUpdated() {}

	public void listOnline(MsnFriend friend) {}

	public void whoAddedMe(MsnFriend friend) {}
}
