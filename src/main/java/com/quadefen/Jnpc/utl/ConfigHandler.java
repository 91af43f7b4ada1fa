/*
 * Holds the NPC configuration as Properties and tracks, in static flags shared by all instances,
 * whether each notification module is enabled. LoadConfig promotes config.new, reads the binary
 * config through FileConverter or writes out the built-in default when that read fails, loads the
 * text, then sets each flag from its *_ENABLED key. Modules later switch their own flag with
 * setEnabled, and IsFailed compares that runtime flag with the configured value. write2BinFile
 * saves the current properties back in the same binary form.
 */
package com.quadefen.Jnpc.utl;

import com.quadefen.Jnpc.NpcMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The <code>ConfigHandler</code> is a <code>Properties</code> subclass
 * holding the NPC configuration.
 * <code>LoadConfig</code> loads the configuration file into this <code>ConfigHandler</code>,
 * or the built-in default configuration <code>m_strDefaultCfg</code> when no file exists.
 * @see java.util.Properties
 * @see java.io.ByteArrayInputStream
 */

public class ConfigHandler extends Properties
{
	/**
	 * Module codes for IsEnabled(int) and setEnabled; NPC has no flag, and OFFICAL_MODULE_COUNT
	 * counts codes 0 to 8.
	 */
	public static final int NPC = 0;
	public static final int LOG = 1;
	public static final int SNMP = 2;
	public static final int EMAIL = 3;
	public static final int BROADCAST = 4;
	public static final int FAX = 5;
	public static final int PAGER = 6;
	public static final int ICQ = 7;
	public static final int MSN = 8;
	public static final int OFFICAL_MODULE_COUNT = 9;
	public static final int SEVERITY_LEVEL = 3;

	/**
	 * Static so the static setEnabled and every instance read and write the same state.
	 */
	static boolean		m_broadcast;
	static boolean		m_email;
	static boolean		m_fax;
	static boolean		m_icq;
	/**
	 * Stream of the text that load parses, set by LoadConfig.
	 */
	ByteArrayInputStream	m_is;
	static boolean		m_log;
	static boolean		m_msn;
	static boolean		m_pager;
/**
 * Default configuration, used and written out when no config file exists.
 */
	String			m_strDefaultCfg =
	"#[NPC]\r\n"
	+ "AGENT_ADDR1=192.168.199.224\r\n"
	+ "AGENT_PORT1=58632\r\n"
	+ "AGENT_CFG_UPDATE_PORT=58634\r\n"
	+ "AGENT_ADMIN_PASSWORD=root\r\n"
	+ "AGENT_GUEST_PASSWORD=\r\n"
	+ "\r\n"
	+ "#[MSN]\r\n"
	+ "MSN_ENABLED=Disable\r\n"
	+ "MSN_SEVERITY=1\r\n"
	+ "MSN_USERNAME=npc.user@mail.example\r\n"
	+ "MSN_PASSWORD=YOUR_PASSWORD\r\n"
	+ "MSN_RECIPIENT1=test@msn.com,1\r\n"
	+  "\r\n"
	+  "#[ICQ]\r\n"
	+  "ICQ_ENABLED=Disable\r\n"
	+  "ICQ_SEVERITY=1\r\n"
	+  "ICQ_NUMBER=YOUR_ICQ_NUMBER\r\n"
	+  "ICQ_PASSWORD=YOUR_PASSWORD\r\n"
	+  "ICQ_RECIPIENT1=12345678,1\r\n"
	+  "\r\n"
	+  "#[LOG]\r\n"
	+  "LOG_ENABLED=Disable\r\n"
	+  "LOG_SMTP=192.168.1.28\r\n"
	+  "LOG_SENDER_MAIL_BOX=test@mail.example\r\n"
	+  "LOG_RECEIVER=test@mail.example\r\n"
	+  "LOG_SEND_PERIOD=1\r\n"
	+ "\r\n"
	+ "#[SNMP_TRAP]\r\n"
	+ "SNMP_ENABLED=Enable\r\n"
	+ "SNMP_SEVERITY=1\r\n"
	+ "SNMP_COMMUNITY=public\r\n"
	+ "SNMP_RECIPIENT1=192.168.199.211,1\r\n"
	+ "\r\n"
	+ "#--- For system integrators only, not for end users ---\r\n"
	+ "SNMP_CHANGE_NON_PRINTABLE_CHARACTER=1\r\n"
	+ "SNMP_LOCAL_HOST=127.0.0.1\r\n"
	+ "SNMP_SPECIFIC_TRAP_ID=1\r\n"
	+ "SNMP_ENTERPRISE_OID=1.3.6.1.4.1.1714\r\n"
	+ "SNMP_VARIABLE_OID=1.3.6.1.4.1.1714.1.2.3.1.1\r\n"
	+ "#------------------------------------------------------\r\n"
	+ "\r\n"
	+ "#[EMAIL]\r\n"
	+ "EMAIL_ENABLED=Disable\r\n"
	+ "EMAIL_SEVERITY=1\r\n"
	+ "EMAIL_SUBJECT=RAID Event\r\n"
	+ "EMAIL_SENDER_MAIL_BOX=test@mail.example\r\n"
	+ "EMAIL_SMTP_SERVER=192.168.1.28\r\n"
	+ "EMAIL_RECIPIENT1=test@mail.example,1\r\n"
	+ "\r\n"
	+ "#[BROADCAST]\r\n"
	+ "BROADCAST_ENABLED=Disable\r\n"
	+ "BROADCAST_SEVERITY=1\r\n"
	+ "BROADCAST_RECIPIENT1=192.168.199.200,1\r\n"
	+ "\r\n"
	+ "#[FAX]\r\n"
	+ "FAX_ENABLED=Disable\r\n"
	+ "FAX_SEVERITY=1\r\n"
	+ "FAX_MAXCONUT=2\r\n"
	+ "FAX_RECIPIENT1=0,,5550100,1\r\n"
	+ "\r\n"
	+ "#[PAGER]\r\n"
	+ "PAGER_ENABLED=Disable\r\n"
	+ "PAGER_SEVERITY=1\r\n"
	+ "PAGER_RECIPIENT1=0,,111122222,,,,,#5550111#,1\r\n"
	+ "\r\n"
	+ "#[USER_DEFINE]\r\n";
	/**
	 * Flag for the SNMP code and the SNMP_ENABLED key.
	 */
	static boolean	m_trap;
/**
 * The <code>ConfigHandler</code> construction method.
 */
	public ConfigHandler()
	{
		m_is = null;
	}

	public boolean IsEnabled( String code )
	{
		boolean enabled = false;
		// Codes match case-sensitively; "NPC" or any unknown code gives false.
		if( code.compareTo( "LOG" ) == 0 )
			enabled = m_log;
		else if( code.compareTo( "SNMP" ) == 0 )
			enabled = m_trap;
		else if( code.compareTo( "EMAIL" ) == 0 )
			enabled = m_email;
		else if( code.compareTo( "BROADCAST" ) == 0 )
			enabled = m_broadcast;
		else if( code.compareTo( "FAX" ) == 0 )
			enabled = m_fax;
		else if( code.compareTo( "PAGER" ) == 0 )
			enabled = m_pager;
		else if( code.compareTo( "ICQ" ) == 0 )
			enabled = m_icq;
		else if( code.compareTo( "MSN" ) == 0 )
			enabled = m_msn;
		return enabled;
	}

	public boolean IsEnabled( int code )
	{
		boolean enabled = false;
		// Codes with no case, such as NPC, give false.
		switch( code )
		{
		case LOG:
			enabled = m_log;
			break;
		case SNMP:
			enabled = m_trap;
			break;
		case EMAIL:
			enabled = m_email;
			break;
		case BROADCAST:
			enabled = m_broadcast;
			break;
		case FAX:
			enabled = m_fax;
			break;
		case PAGER:
			enabled = m_pager;
			break;
		case ICQ:
			enabled = m_icq;
			break;
		case MSN:
			enabled = m_msn;
			break;
		}
		return enabled;
	}

	public boolean IsFailed( String code )
	{
		boolean failed = false;
		// True when the runtime flag and the configured key differ; for example
		// BROADCAST_ENABLED=Enable while the Broadcast thread is not running gives true.
		if( code.compareTo( "LOG" ) == 0 )
			failed = (m_log != LoadBooleanKey( "LOG_ENABLED" ));
		else if( code.compareTo( "SNMP" ) == 0 )
			failed = (m_trap != LoadBooleanKey( "SNMP_ENABLED" ));
		else if( code.compareTo( "EMAIL" ) == 0 )
			failed = (m_email != LoadBooleanKey( "EMAIL_ENABLED" ));
		else if( code.compareTo( "BROADCAST" ) == 0 )
			failed = (m_broadcast != LoadBooleanKey( "BROADCAST_ENABLED" ));
		else if( code.compareTo( "FAX" ) == 0 )
			failed = (m_fax != LoadBooleanKey( "FAX_ENABLED" ));
		else if( code.compareTo( "PAGER" ) == 0 )
			failed = (m_pager != LoadBooleanKey( "PAGER_ENABLED" ));
		else if( code.compareTo( "ICQ" ) == 0 )
			failed = (m_icq != LoadBooleanKey( "ICQ_ENABLED" ));
		else if( code.compareTo( "MSN" ) == 0 )
			failed = (m_msn != LoadBooleanKey( "MSN_ENABLED" ));
		return failed;
	}

	public boolean LoadBooleanKey( String key )
	{
		// Only "1" or "Enable" give true; a missing key, an empty value or any other text gives
		// false.
		String str = getProperty( key, "" );
		if( str.length() == 0 )
			return false;

		if( str.compareTo( "1" ) == 0 )
			return true;
		if( str.compareTo( "Enable" ) == 0 )
			return true;
		if( str.compareTo( "Disable" ) == 0 )
			return false;
		return false;
	}

	public boolean LoadConfig()
	{
		try
		{
			FileConverter convert = new FileConverter();
			File newConfig = new File( "./config.new" );
			// A pending config.new replaces config before reading.
			if( newConfig.exists() )
			{
				File oldConfig = new File( "./config" );
				if( oldConfig.exists() )
					oldConfig.delete();
				newConfig.renameTo( oldConfig );
			}
			// When the binary file cannot be read, the default text is used and also written out
			// as the new binary config.
			if( ! convert.ReadBinFile( "./config" ) )
			{
				m_is = new ByteArrayInputStream( m_strDefaultCfg.getBytes() );
				convert.ReadInputStream( m_is );
				convert.Write2BinaryFile( "./config" );
				// Rewinds the stream to its start so load parses the whole default text.
				m_is.reset();
			}
			else
			{
				String str = convert.getTextString();
				m_is = new ByteArrayInputStream( str.getBytes() );
			}
			load( m_is );
		}
		catch( IOException e )
		{
			e.printStackTrace();
			return false;
		}

		// Flags are set only after a successful load; on IOException they keep their earlier
		// values.
		m_fax = LoadBooleanKey( "FAX_ENABLED" );
		m_email = LoadBooleanKey( "EMAIL_ENABLED" );
		m_broadcast = LoadBooleanKey( "BROADCAST_ENABLED" );
		m_log = LoadBooleanKey( "LOG_ENABLED" );
		m_pager = LoadBooleanKey( "PAGER_ENABLED" );
		m_trap = LoadBooleanKey( "SNMP_ENABLED" );
		m_msn = LoadBooleanKey( "MSN_ENABLED" );
		m_icq = LoadBooleanKey( "ICQ_ENABLED" );
		return true;
	}

	public int LoadIntKey( String key )
	{
		// A missing or empty key gives 0, and a non-integer value gives -1 after logging, so a
		// configured -1 looks the same as a bad value.
		String str = getProperty( key, "" );
		if( str.length() == 0 )
			return 0;

		try
		{
			return Integer.parseInt( str );
		}
		catch( NumberFormatException e )
		{
			NpcMain.writeLog( key + " value is not a valid integer!" );
			return -1;
		}
	}

	public void getNpcData( ArrayList ip, ArrayList port )
	{
		ip.clear();
		port.clear();

		int i = 0;
		// Walks AGENT_ADDR1, AGENT_ADDR2 and so on until the first missing number; with only
		// AGENT_ADDR1 and AGENT_ADDR3 set, just one agent is returned.
		while ( getProperty( "AGENT_ADDR" + (i + 1) ) != null )
		{
			String strIp = getProperty( "AGENT_ADDR" + (i + 1) );
			ip.add( strIp );
			int nPort = LoadIntKey( "AGENT_PORT" + (i + 1) );
			// A missing port (0) or an unparsable one (-1) falls back to NpcMain.AGENT_PORT; ip
			// and port stay the same length.
			if( nPort == 0 || nPort == -1 )
				nPort = NpcMain.AGENT_PORT;
			port.add( new Integer( nPort ) );
			i++;
		}
	}

	public static void setEnabled( int code, boolean value )
	{
		// Codes with no case are ignored.
		switch( code )
		{
		case LOG:
			m_log = value;
			break;
		case SNMP:
			m_trap = value;
			break;
		case EMAIL:
			m_email = value;
			break;
		case BROADCAST:
			m_broadcast = value;
			break;
		case FAX:
			m_fax = value;
			break;
		case PAGER:
			m_pager = value;
			break;
		case ICQ:
			m_icq = value;
			break;
		case MSN:
			m_msn = value;
			break;
		}
	}

	/**
	 * Serializes the current properties with store and writes them to filename in binary form. A
	 * failure is written to the log.
	 */
	synchronized public void write2BinFile( String filename )
	{
		FileConverter convert = new FileConverter();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try
		{
			// store writes the properties as text, which FileConverter then converts to the binary
			// file.
			store( bo, null );
			convert.ReadInputStream( new ByteArrayInputStream( bo.toString().getBytes() ) );
			convert.Write2BinaryFile(filename);
			bo.close();
		}
		catch (Exception e) {
			NpcMain.writeLog("Write " + filename + " failed: " + e.getMessage());
		}
	}
}

//end of ConfigHandler
