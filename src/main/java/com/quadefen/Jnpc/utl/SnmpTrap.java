/*
 * Sends device events as SNMPv1 trap messages over UDP, building the BER encoding by hand.
 * initialize reads community, local address, trap id, recipient lists and the two OIDs, records a
 * start time and starts the thread. run polls the inherited queue every 100 ms, takes the oldest
 * event list and, for each recipient and each event at or above that recipient's severity, encodes
 * "ID <device>, <text>" with TrapGenerate and sends one datagram to port 162. Each Asn1Make helper
 * returns a tag, a length and content; TrapGenerate sizes the parts from innermost to outermost,
 * then copies them outermost first.
 */
package com.quadefen.Jnpc.utl;

import jalterix.event.Event;

import com.quadefen.Jnpc.NpcMain;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;

public class SnmpTrap extends ServiceBase
{
    /**
     * Value written into the version field; SNMPv1 is encoded as 0.
     */
    int SNMP_VERSION_1 = 0;
    
    int[]  m_VariableOid = null;
    
    int[] m_EnterpriseOid = null;
	/**
	 * Generic trap 6 is enterpriseSpecific, which makes receivers use the specific trap id.
	 */
	int GENERIC_TRAP_TYPE = 6;

    int ASN_BOOLEAN = 1;
    int ASN_INTEGER = 2;
    int ASN_BIT_STR = 3;
    int ASN_OCTET_STR = 4;
    int ASN_OBJECT_ID = 6;
    int ASN_PRINTABLE_STR = 19;
    int ASN_T61_STR = 20;
    int ASN_SEQUENCE = 0x30;
    int ASN_SET = 0x31;
    int ASN_SEQUENCE_OF = ASN_SEQUENCE;
    int ASN_SET_OF = ASN_SET;


    int ASN_CONTEXT = 0x80;
    int ASN_CONTEXT_CONTRUCT = 0xa0;
    int ASN_APPLICATION = 0x40;	

    /**
     * Context-specific constructed tag 4, the SNMPv1 Trap-PDU (0xa4).
     */
    int ASN_TRAP_PDU_HEADER = ASN_CONTEXT_CONTRUCT | 4;			
    int ASN_TIME_TICKS = ASN_APPLICATION | 3;
    
    int ASN_IP_ADDR = ASN_APPLICATION | 0;

	int SNMAP_TRAP_PORT = 162;
    int PKT_BUF_SZ = (4 * 1024);
    int	m_offset = 0;
	
	/**
	 * Milliseconds at initialize; the trap time stamp is hundredths of a second since then.
	 */
	long m_initTime;
    String m_strHostIP;
    int m_specTrapId;
    int m_maxReceiver = 0;
	byte[] m_ipValue;    
	boolean m_chgNonPrtChar = false;
	boolean m_bUpdate = false;
	String m_strCommunity;
    /**
     * Rebuilt for each event inside run.
     */
    String m_strContent = "";

	public SnmpTrap()
	{
		super("SNMP");
	}
	    
	/**
	 * Tag byte followed by the BER length, e.g. type 4 with length 200 gives 04 81 C8. Returns
	 * null when Asn1MakeLen rejects the length.
	 */
	byte[] Asn1MakeHeader(int bType, int  iLen)
	{
		byte[]  pb = Asn1MakeLen(iLen);
		if ( pb == null )
			return null;
		byte[]  buf = new byte[pb.length + 1];
		buf[0] = (byte)bType;
		for( int i=1; i<buf.length; i++){
			buf[i] = pb[i-1];
		}
		m_offset += buf.length;
		return buf;
	}
    
    /**
     * Picks the fewest two's-complement bytes: each step tests the top 9 bits of the remaining
     * width and stops when they are neither all 0 nor all 1. 6 encodes as 02 01 06; 200 stops at
     * i=2 and encodes as 02 02 00 C8, where the leading 00 keeps it positive.
     */
    byte[] Asn1MakeInt32(int iVal, int bType)
    {
    	byte[] data;
		int  iSize , uiMask = 0xff800000;
		int i;
    
		for( i=4; i>1; uiMask >>= 8, i-- ){
		    if ( ((iVal & uiMask) != 0) && ((iVal & uiMask) != uiMask) ) 
		    	break;
	    }
		iSize = i;
	
		byte[] header = Asn1MakeHeader(bType, iSize);
		data = new byte[iSize + header.length];
		System.arraycopy(header, 0, data, 0, header.length);
		int point = header.length;
		
		for( ; i != 0; i-- )
		{
			// Fills from the last byte backwards, so the most significant byte comes first.
			data[point + i - 1] = (byte)(iVal & 0xff);
			iVal >>= 8;
		}
	
		return data;
    }

    /**
     * BER short form below 128; from 128 the first byte 0x81 or 0x82 gives the count of big-endian
     * length bytes that follow. For 65536 and over it prints an error and returns null.
     */
    byte[] Asn1MakeLen(int  iLen)
    {
        byte[] pb = null;

	    if( iLen < 128 )
	    {
			pb = new byte[1];
		    pb[0] = (byte) (iLen);
	    }
	    else if( iLen < 256 ) 
	    {
			pb = new byte[2];
			pb[0] =  (byte) 0x81;
			pb[1] =  (byte) (iLen);
	    }
	    else if( iLen < 65536 )
	    {
			pb = new byte[3];
			pb[0] =  (byte) 0x82;
			pb[1] =  (byte) (iLen >> 8);
			pb[2] =  (byte) (iLen & 0xff);
	    }
	    else
	    {
		    System.err.println( "Ans1MakeLen error" );
	    }

	    return pb;
    }

    /**
     * iLen is the count of OID components and must be at least 2. Each later sub-id is split into
     * 7-bit groups, high group first, with bit 0x80 set on every byte but the last: 200 becomes 81
     * 48. Content must fit the 1024-byte buffer.
     */
    byte[] Asn1MakeOid(int bType, int[] puiOid, int iLen)
    {
    	byte[] data;
		byte[] abOidBuf = new byte[1024];
		int  uiSubId, uiMask = 127, uiTestMask = 127;
		int point = 0, bufPoint = 0;
		int iBits = 0, iTestBits = 0;
	
		// the first two sub-ids are packed into one byte
		abOidBuf[bufPoint++] = (byte)(40 * puiOid[0] + puiOid[1]);
		iLen -= 2;
		point +=2;
	
		for(; iLen > 0; iLen--)
		{
			uiSubId = puiOid[point++];

		    if( uiSubId < 127 )
			    abOidBuf[bufPoint++] = (byte)uiSubId;
		    else
		    {
				uiMask = 127;
				uiTestMask = 127;
				iBits = 0;
				iTestBits = 0;

				// Finds the highest non-empty 7-bit group; uiMask and iBits end at that group and
				// its shift.
				while ( uiTestMask != 0 )
				{
				    if( ( uiSubId & uiTestMask) != 0 )
					{
						uiMask = uiTestMask;
						iBits = iTestBits;
					}
					uiTestMask <<= 7;
					iTestBits += 7;
				}

				while ( uiMask  != 127 )
				{
				    if( uiMask == 0x01e00000 )
						uiMask =  0x0fe00000;
					abOidBuf[bufPoint++] = (byte)( (((uiSubId & uiMask) >> iBits) ) | 0x80) ;
					uiMask >>= 7;
					iBits -= 7;
				}

				abOidBuf[bufPoint++] = (byte)((uiSubId & uiMask)| (uiMask & 128));
		    }
		}

		iLen = bufPoint;

		byte[] header = Asn1MakeHeader( bType, iLen);
		data = new byte[iLen + header.length];
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(abOidBuf, 0, data, header.length, iLen);

		return data;	        
    }

    byte[] Asn1MakeStr(byte[] bstr, int bType)
    {
    	byte[] data;
		int len = bstr.length;
		byte[] header = Asn1MakeHeader(bType, len);
		data = new byte[len + header.length];
		System.arraycopy(header, 0, data, 0, header.length);
		System.arraycopy(bstr, 0, data, header.length, len);

		return data;
    }

    /**
     * Like Asn1MakeInt32 but unsigned: with the top bit set it writes 5 bytes, the first being 00
     * after four shifts; otherwise the fewest bytes whose top bit is clear, e.g. 200 gives 00 C8.
     */
    byte[] Asn1MakeUint32(int uiVal, int bType)
    {
    	byte[] data;
		int  iSize, uiMask = 0x7f800000;
		int i;

		if( (uiVal & 0x80000000) != 0 )
		    i = iSize = 5;
		else
			for( i=4; i>1; uiMask >>= 8, i-- )
			    if( (uiVal & uiMask) != 0 ) 
			    	break;       
		iSize = i;
	
		byte[] header = Asn1MakeHeader(bType, iSize);
		data = new byte[iSize + header.length];
		System.arraycopy(header, 0, data, 0, header.length);
		int point = header.length;
		
		for( ; i != 0; i-- )
		{
			data[point + i - 1] = (byte)(uiVal & 0xff);
			uiVal >>>= 8;
		}
			
		return data;
    }
    
    protected void EvtNotifyProc(int deviceId, ArrayList events)	
    {
		
    }

	boolean InitEnterpriseOid()
	{
	    	String strVariable;
	    	String[] values;
		strVariable = NpcMain.cfgHandler().getProperty( "SNMP_ENTERPRISE_OID", "");
		if ( strVariable.length() == 0 ) {
			NpcMain.writeLog("SNMP_ENTERPRISE_OID is invalid");
			return false;
		}
		values = StringUtl.split(strVariable, '.');
		m_EnterpriseOid = new int[values.length];
		try {
			for (int i=0; i<values.length; i++) {
				m_EnterpriseOid[i] = Integer.parseInt(values[i]);
			}
		} catch (NumberFormatException e) {
			NpcMain.writeLog("InitEnterpriseOid() parse error: not a invalid number");
			return false;
		}
		return true;

	}

	boolean InitVariableOid()
	{
	    	String strVariable;
	    	String[] values;
		strVariable = NpcMain.cfgHandler().getProperty( "SNMP_VARIABLE_OID", "");
		if ( strVariable.length() == 0 ) {
			NpcMain.writeLog("SNMP_VARIABLE_OID is invalid");
			return false;
		}
		values = StringUtl.split(strVariable, '.');
		m_VariableOid = new int[values.length];
		try {
			for (int i=0; i<values.length; i++) {
				m_VariableOid[i] = Integer.parseInt(values[i]);
			}
		} catch (NumberFormatException e) {
			NpcMain.writeLog("InitVariableOid() parse error: not a invalid number");
			return false;
		}
		return true;

	}

    /**
     * Layout: SEQUENCE{version, community, Trap-PDU{enterprise OID, agent address, generic,
     * specific, time stamp, SEQUENCE{SEQUENCE{variable OID, OCTET STRING message}}}}. Each
     * header's length covers everything inside it, so total grows outward and the array is filled
     * in reverse order.
     */
    byte[] TrapGenerate(String sMsg)
    {
    	byte[] data, bOctet, bObjId, bSeq1, bSeq2, bTimeTick;
    	byte[] bInt, bInt2, bIp, bObjId2, bTrapPduHeader, bstrOctet, bVersion, bSeq3;
		int  offset = 0;
    	// Uses the platform default charset, the same encoding copied at the end.
    	int strLen = sMsg.getBytes().length;
    
		bOctet = Asn1MakeHeader( ASN_OCTET_STR, strLen);
		bObjId = Asn1MakeOid( ASN_OBJECT_ID, m_VariableOid, m_VariableOid.length);

		int total = strLen + bOctet.length + bObjId.length;
		bSeq1 = Asn1MakeHeader(ASN_SEQUENCE, total);
		total += bSeq1.length;
	
		bSeq2 = Asn1MakeHeader(ASN_SEQUENCE, total);
		total += bSeq2.length;
	
		// Milliseconds / 10 gives hundredths, the TimeTicks unit.
		bTimeTick = Asn1MakeUint32( (int) ((new Date().getTime() - m_initTime) / 10),  ASN_TIME_TICKS );
		bInt = Asn1MakeInt32(  m_specTrapId, ASN_INTEGER );
		bInt2 = Asn1MakeInt32( GENERIC_TRAP_TYPE, ASN_INTEGER );
		bIp = Asn1MakeStr(m_ipValue, ASN_IP_ADDR );
		bObjId2 = Asn1MakeOid(ASN_OBJECT_ID, m_EnterpriseOid, m_EnterpriseOid.length);	
		
		total += bTimeTick.length + bInt.length + bInt2.length+ bIp.length + bObjId2.length;
		bTrapPduHeader = Asn1MakeHeader( ASN_TRAP_PDU_HEADER, total );
		
		bstrOctet = Asn1MakeStr( m_strCommunity.getBytes(), ASN_OCTET_STR);

		bVersion = Asn1MakeInt32( SNMP_VERSION_1, ASN_INTEGER);
		total +=bTrapPduHeader.length + bstrOctet.length + bVersion.length;
	
		bSeq3 = Asn1MakeHeader(ASN_SEQUENCE, total);
		total +=  bSeq3.length;
		
		data = new byte[total];
		System.arraycopy(bSeq3, 0, data, 0, bSeq3.length);
		System.arraycopy(bVersion, 0, data, offset=bSeq3.length, bVersion.length);
		System.arraycopy(bstrOctet, 0, data, offset+=bVersion.length, bstrOctet.length);
		System.arraycopy(bTrapPduHeader, 0, data, offset+=bstrOctet.length, bTrapPduHeader.length);
		System.arraycopy(bObjId2, 0, data, offset+=bTrapPduHeader.length, bObjId2.length);
		System.arraycopy(bIp, 0, data, offset+=bObjId2.length, bIp.length);
		System.arraycopy(bInt2, 0, data, offset+=bIp.length, bInt2.length);
		System.arraycopy(bInt, 0, data, offset+=bInt2.length, bInt.length);
		System.arraycopy(bTimeTick, 0, data, offset+=bInt.length, bTimeTick.length);
		System.arraycopy(bSeq2, 0, data, offset+=bTimeTick.length, bSeq2.length);
		System.arraycopy(bSeq1, 0, data, offset+=bSeq2.length, bSeq1.length);
		System.arraycopy(bObjId, 0, data, offset+=bSeq1.length, bObjId.length);
		System.arraycopy(bOctet, 0, data, offset+=bObjId.length, bOctet.length);
		System.arraycopy(sMsg.getBytes(), 0, data, offset+=bOctet.length, strLen);
	
		return data;
    }
	
	void clearBuffer(byte[] buf)
	{
		for(int i=0; i < buf.length; i++)
		{
			buf[i] = 0;
		}
	}

    /**
     * Exact key match only; 0 is returned in every case. On an unresolvable host m_strHostIP
     * changes but m_ipValue keeps the old address.
     */
    protected int UpdateNotifyProc(String key, String value, String oldValue)	
    {
    	if (key.compareTo("SNMP_COMMUNITY") == 0) {
    		m_strCommunity = value;
    	} else if (key.compareTo("SNMP_LOCAL_HOST") == 0) {
			m_strHostIP = value;
			try {
				InetAddress addr = InetAddress.getByName(m_strHostIP);
				m_ipValue = addr.getAddress();
			} catch (java.net.UnknownHostException e) {
			}
		}
        return 0;
    }
    
	/**
	 * Works on default-charset bytes, so one multi-byte character turns into several dots.
	 */
	String chgNonPrintChar(String strOrg) 
	{
	  String strResult = "";
	  byte[] strBNyte = strOrg.getBytes();
	  int value;
	  
	  for (int i = 0; i < strBNyte.length; i++) {
		value = strBNyte[i] & 0xff;
		if (( value >= 0x20 )&&( value <= 0x7e ))
		  strResult += (char)strBNyte[i];
		else
		  strResult += ".";
	  }
	  return strResult;
	} 
  
	/**
	 * The interrupt ends run either at the loop test or through InterruptedException in the sleep;
	 * pending lists are dropped.
	 */
	public void cleanup()
	{
		interrupt();
		clearQueue();
		
		System.out.println( "SNMP module stop..." );
		ConfigHandler.setEnabled(ConfigHandler.SNMP, false);
	}
	
    /**
     * Marks the service disabled until run starts; the thread starts only after every step
     * succeeds. The result of getRecipAndSeverity is not checked here.
     */
    public boolean  initialize()
    {
    	ConfigHandler.setEnabled(ConfigHandler.SNMP, false);
		m_chgNonPrtChar = NpcMain.cfgHandler().LoadBooleanKey("SNMP_CHANGE_NON_PRINTABLE_CHARACTER");
		getRecipAndSeverity("SNMP", "SNMP_RECIPIENT");
		m_strHostIP = NpcMain.cfgHandler().getProperty("SNMP_LOCAL_HOST", "127.0.0.1");
		try {
			InetAddress addr = InetAddress.getByName(m_strHostIP);
			m_ipValue = addr.getAddress();
		} catch (java.net.UnknownHostException e) {
			e.printStackTrace();
			return false;
		}
	    m_specTrapId = NpcMain.cfgHandler().LoadIntKey("SNMP_SPECIFIC_TRAP_ID");
		m_strCommunity = NpcMain.cfgHandler().getProperty("SNMP_COMMUNITY", "public");
		
		if ((InitEnterpriseOid() == false)||(InitVariableOid() == false)) {
			return false;
		}
	
		m_initTime = new Date().getTime();
		start();
		return true;
    	
    }
    
    public void run()
    {
	String recip;
        byte[] buf;
	    int severity;

        System.out.println( "SNMP trap module start..." );
	ConfigHandler.setEnabled(ConfigHandler.SNMP, true);

        ArrayList queueOBj = getQueueObj();
        try {
	    // The queue lock is held across sending and the 100 ms sleep, so eventsNotify waits on it
	    // until the iteration ends.
	    while ( !Thread.currentThread().isInterrupted()) {
		    synchronized(queueOBj) {
			if (queueOBj.size() > 0) {
			    ArrayList evts = (ArrayList)queueOBj.get(0);
			    for (int i = 0; i < m_vRecipient.size(); i++) {
					recip = (String)m_vRecipient.get(i);
					// Empty entries, left by a "," value, are skipped.
					if (recip.length() ==0) continue;
					severity = ((Integer)m_vSeverity.get(i)).intValue();
					
					for (int j = 0; j < evts.size(); j++) {
						// Each matching event becomes its own trap, and events below this
						// recipient's severity send nothing.
						m_strContent = "";
						Event evt = (Event)evts.get(j);
						if (evt.evtTime.severity >= severity) {
							m_strContent += "ID " + m_nDeviceId + ", " + evt.evtString;
						}
						
						if (m_strContent.length() != 0) {
							if (m_chgNonPrtChar == true) {
								m_strContent = chgNonPrintChar(m_strContent);
							}
							buf = TrapGenerate(m_strContent);
							// Any exception from resolving or sending leaves through the outer
							// catch, ending the thread with this list still queued.
							InetAddress address = InetAddress.getByName(recip);
					
							DatagramSocket socket = new DatagramSocket();
							try {
								DatagramPacket packet = new DatagramPacket(buf, buf.length, address, SNMAP_TRAP_PORT);
								socket.send(packet);
							} finally {
								socket.close();
							}
						}
						
					}
			    }
			    // The list is removed only after every recipient has been served.
			    queueOBj.remove(0);
			}
			Thread.sleep(100);
		    }
            }
        } catch ( InterruptedException e) {
        } catch ( Exception e) {
        	e.printStackTrace();
		}
        // Reached on every exit of the loop, so the enabled flag is cleared however the thread
        // ends.
        System.out.println( "SNMP module stop..." );
	ConfigHandler.setEnabled(ConfigHandler.SNMP, false);
    }
}
