package rath.msnm.msg;

/**
 * Stand-in for the MSN library's (rath.msnm) message: its text, kind and font effect code.
 */
public class MimeMessage
{
	String m_message;
	int m_kind;
	String m_effectCode = "";

	public MimeMessage(String message)
	{
		m_message = message;
	}

	public void setKind(int kind)
	{
		m_kind = kind;
	}

	public void setEffectCode(String code)
	{
		m_effectCode = code;
	}

	public String getMessage()
	{
		return m_message;
	}
}
