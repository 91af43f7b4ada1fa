package QuadeFen;

/**
 * Stand-in for the modem library (QuadeFen NPC fax and pager device), written from the calls in
 * com.quadefen.Jnpc.utl.Fax and Pager. Init succeeds for a named device; each fax or page is
 * written to stdout instead of being dialled out.
 */
public class NPC
{
	String m_faxDevice = null;
	String m_pagerDevice = null;

	public boolean InitFax(String device, String modemInit, String stationId)
	{
		if (device == null || device.length() == 0)
			return false;
		m_faxDevice = device;
		return true;
	}

	/**
	 * The recipient is a dial string (commas pause); one without a digit to dial fails.
	 */
	public boolean SendFax(String recipient, String text)
	{
		if (m_faxDevice == null || !recipient.matches(".*[0-9].*"))
			return false;
		System.out.println("FAX " + m_faxDevice + " to " + recipient + ":\n" + text);
		return true;
	}

	public void TermFax()
	{
		m_faxDevice = null;
	}

	public boolean InitPager(String device)
	{
		if (device == null || device.length() == 0)
			return false;
		m_pagerDevice = device;
		return true;
	}

	public boolean SendPager(String text)
	{
		if (m_pagerDevice == null)
			return false;
		System.out.println("PAGER " + m_pagerDevice + ":\n" + text);
		return true;
	}

	public void TermPager()
	{
		m_pagerDevice = null;
	}
}
