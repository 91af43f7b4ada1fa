package rath.msnm.ftp;

/**
 * Stand-in for the MSN library's (rath.msnm) file transfer switch; the stand-in offers no file
 * transfers, so the switch is only kept.
 */
public class FileMessageProcessor
{
	static boolean autoReceive = true;

	public static void setAutoReceive(boolean on)
	{
		autoReceive = on;
	}
}
