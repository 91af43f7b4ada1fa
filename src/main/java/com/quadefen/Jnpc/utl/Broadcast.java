/*
 * Sends each queued event's text as an rwall message over UDP to each configured recipient whose
 * severity threshold the event meets. The worker thread started by initialize drains the inherited
 * queue, and for each recipient BroadcastGenerate first asks the portmapper for the rwall port,
 * then calls rwall on that port. Calls are XDR-encoded into the shared m_bSendBuf at m_sendPoint,
 * and replies are decoded from m_bRecvBuf at m_recvPoint, so building, sending and decoding must
 * run in that order on one thread. initialize must run first because it creates and binds m_sock.
 */
package com.quadefen.Jnpc.utl;

import jalterix.event.Event;

import com.quadefen.Jnpc.NpcMain;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public class Broadcast extends ServiceBase
{
	/**
	 * Both are in seconds: each receive waits up to DEF_RECV_TIME_OUT, and DoRpcTransaction keeps
	 * resending for at most DEF_TRANS_TIME_OUT.
	 */
	int					DEF_RECV_TIME_OUT = 5;
	int					DEF_TRANS_TIME_OUT = 60;
	/**
	 * Recounted for every event as the number of recipients that pass the address and severity
	 * checks.
	 */
	int					m_maxReceiver;
	int					m_nPort;
	int					m_recvPoint;
	boolean				m_bUpdate;
/** 存放 rpc 回应封包之用 */
	byte[]				m_bRecvBuf;
/** UDP 发送數据封包之用 */
	byte[]				m_bSendBuf;
/** UDP Socket */
	DatagramSocket		m_sock;

	String				m_strKey, m_strValue;
	/**
	 * Transaction id of the next call; 0 means not yet seeded, and it rises by one per call so a
	 * reply can be matched to its request.
	 */
	int					m_uiXid;
	/**
	 * Write offset into m_bSendBuf; BuildCallDataHead resets it to 0, so the call head must be
	 * built before any parameters.
	 */
	int					m_sendPoint;

	int					m_srvSeverity;
	int					PORTMAP_PORT = 111;
	int					PORTMAP_PROG = 100000;
	int					PORTMAP_PROG_VER = 2;
/** 終止 PORT */
	int					PRIVILEGE_PORT_END = 1023;
/** 起始 PORT */
	int					PRIVILEGE_PORT_START=600;
	int					PROTMAP_PROC_GETPORT = 3;
	int					WALL_PROC=2;
	int					WALL_PROG=100008;
	int					WALL_PROG_VER=1;
	boolean				WIN32 = false;

	public Broadcast()
	{
		super("BROADCAST");
		m_sock= null;
		m_nPort = 0;
		m_bSendBuf = new byte[512];
		m_sendPoint = 0;
		m_recvPoint = 0;
		m_bRecvBuf = new byte[120];
	}

	/**
	 * Skips recipients with an empty address or with a severity threshold above the event's
	 * severity. Returns 0 only when the number of completed rwall calls equals m_maxReceiver, the
	 * number of recipients the event is for, otherwise -1.
	 */
	int BroadcastGenerate( Event evt )
	{
		int iDone = 0;
		m_maxReceiver = 0;
		// SendRequest sends the whole 512-byte buffer, so zeroing keeps bytes past the encoded
		// call from carrying data left over from an earlier call.
		Arrays.fill( m_bSendBuf, (byte) 0 );
		// m_vRecipient and m_vSeverity are parallel lists read at the same index.
		for( int i=0; i<m_vRecipient.size(); i++ )
		{
			String recip = (String) m_vRecipient.get(i);
			if( recip.length() == 0 )
				continue;
			int severity = ((Integer)m_vSeverity.get(i)).intValue();

			if( evt.evtTime.severity < severity )
				continue;
			m_maxReceiver++;

			BuildCallDataHead( PORTMAP_PROG, PORTMAP_PROG_VER, PROTMAP_PROC_GETPORT );
			BuildParamsPortMap( WALL_PROG, WALL_PROG_VER );
			int wPort;
			if( DoRpcTransaction( m_bSendBuf, recip, PORTMAP_PORT )>=0 && (wPort=DecodeReply())>=0 )
			{
				if( wPort == 0 )
				{
					System.err.println( "rwall server not registered: " + recip );
					continue;
				}
				BuildCallDataHead( WALL_PROG, WALL_PROG_VER, WALL_PROC );
				BuildParamsWall( evt.evtString.getBytes() );
				// wPort is reused to hold the rwall result; only a non-negative decode counts
				// toward iDone.
				if( DoRpcTransaction( m_bSendBuf, recip, wPort )>=0 && (wPort=DecodeReply())>=0 )
				{
					iDone++;
				}
			}
		}
		return ( iDone == m_maxReceiver )? 0 : -1;
	}

	void BuildCallDataHead( int uiProg, int uiVer, int uiProc )
	{
		m_sendPoint = 0;
		// The fixed seed makes the first xid the same on every run.
		if( m_uiXid == 0 )
		{
			Random rd = new Random();
			rd.setSeed( 104 );
			m_uiXid = rd.nextInt();
		}
		XdrPutLong( m_uiXid++ );	//xid
		XdrPutLong( 0 );	//msg_type: CALL
		XdrPutLong( 2 );	//rpcvers: 2

		XdrPutLong( uiProg );
		XdrPutLong( uiVer );
		XdrPutLong( uiProc );

		XdrPutLong( 0 );	//credentials: AUTH_NULL
		XdrPutLong( 0 );	//credentials size

		XdrPutLong( 0 );	//verifier: AUTH_NULL
		XdrPutLong( 0 );	//verifier size
	}

	void BuildParamsPortMap( int uiProg, int uiVer )
	{
		XdrPutLong( uiProg );
		XdrPutLong( uiVer );
		// Asks for the UDP mapping; the port field of the query is left 0.
		XdrPutLong( 17 );	//udp
		XdrPutLong( 0 );
	}

	void BuildParamsWall( byte[] sMsg )
	{
		int uiLen = sMsg.length;
		// XDR pads opaque data to a multiple of 4; for example a 10-byte message gives 10%4=2, so
		// 2 zero bytes follow and the parameters take 4+10+2=16 bytes after the 40-byte call head,
		// all of which must fit in the 512-byte m_bSendBuf.
		int uiResidue=uiLen%4;
		if( uiResidue!=0 )
			uiResidue = 4-uiResidue;
		XdrPutLong( uiLen );
		XdrPutBytes( sMsg, uiLen );
		XdrPutNullBytes(uiResidue);
	}

	/**
	 * Treats buf[beg] as the lowest byte; ReadReply applies it to both buffers only to compare
	 * their first four bytes. Returns -1 when the buffer is shorter than the check allows.
	 */
	int Byte2Int( byte[] buf, int beg )
	{
		if( buf.length < beg+3 )
			return -1;
		return 	(0xff000000 & (buf[beg+3]<<24)) +
			(0x00ff0000 & (buf[beg+2]<<16)) +
			(0x0000ff00 & (buf[beg+1]<<8)) +
			buf[beg];
	}

	protected void EvtNotifyProc( int deviceId, ArrayList events ) {};

	/**
	 * Returns the first result word of an accepted, successful reply, which for GETPORT is the
	 * port, or -1 on any other reply.
	 */
	int DecodeReply()
	{
		m_recvPoint = 0;
		XdrGetLong();		//xid

		int ui;
		if( (ui=XdrGetLong()) != 1 )		//msg_type: REPLY
		{
			System.err.println( "Reply direction error: "+ui );
			return -1;
		}
		switch( XdrGetLong() )		//reply-status
		{
		case 0:	return DecodeReplyAccepted();
		case 1: return DecodeReplyRejected();
		default:	return -1;
		}
	}

	int DecodeReplyAccepted()
	{
		int ui, uiLow;
		ui=XdrGetLong();		//verifier flavor
		// A verifier with a non-zero length is refused, since its body would not be skipped and
		// the following reads would be misaligned.
		if( (uiLow=XdrGetLong()) != 0 )		//verifier size
		{
			System.err.println( "Reply authentication flavor error: "+ui );
			return -1;
		}

		if( (ui=XdrGetLong()) == 0 )		//accept_status: SUCCESS
		{
			return XdrGetLong();
		}
		// For a non-success status the next two words are read and printed as the low and high
		// values.
		uiLow=XdrGetLong();
		int uiHigh=XdrGetLong();
		System.err.println( "Reply accepted error: status="+ui+", low="+uiLow+", high="+uiHigh);
		return -1;
	}

	int DecodeReplyRejected()
	{
		int ui;
		switch( ui=XdrGetLong() )	//reject_state
		{
		case 0:	//RPC_MISMATCH
			int uiLow=XdrGetLong();
			int uiHigh=XdrGetLong();
			System.err.println( "Reply rejected: RPC mismatch, low="+uiLow+", high="+uiHigh );
			return -1;
		case 1:	//AUTH_ERROR
			System.err.println( "Reply rejected: authentication why="+XdrGetLong() );
			return -1;
		default:
			System.err.println( "Reply rejected: unknown status: "+ui );
			return -1;
		}
	}

	int DoRpcTransaction( byte[] pack, String strIp, int wPort )
	{
		long iCurTm = new Date().getTime();

		long iFinalTm = iCurTm + DEF_TRANS_TIME_OUT * 1000;
		int i = 0;
		// The loop repeats only when ReadReply returns 1, a reply with another xid; a receive
		// timeout or error returns at once. For example, a late reply to an earlier call causes
		// this call to be sent again.
		while( iCurTm < iFinalTm )
		{
			if(SendRequest( pack, strIp, wPort )<0 )
				return -1;
/*
	Broadcast::ReadReply() may return
	0: a complete packet with Xid equal to SendBuf[0-3] is read
	<0: errors
	1: a packet read but whose Xid is not the same as SendBuf[0-3]
*/
			int iRet;
			if( (iRet=ReadReply())<=0 )
				return iRet;

			iCurTm = new Date().getTime();
			i++;
		}
		timeoutProc();
		System.err.println( "Transaction timeout: retry "+ i +" times in %d seconds"+DEF_TRANS_TIME_OUT );
		return -1;
	}

	boolean IsWin32()
	{
		// Only the first three characters of os.name are compared.
		if( System.getProperty( "os.name" ).substring( 0, 3 ).compareTo( "Win" ) == 0 )
			return true;
		return false;
	}

	int ReadReply()
	{
		Arrays.fill( m_bRecvBuf, (byte)0 );
		try
		{
			DatagramPacket packet = new DatagramPacket( m_bRecvBuf, m_bRecvBuf.length );
			m_sock.setSoTimeout( DEF_RECV_TIME_OUT * 1000 );
			m_sock.receive( packet );

			// Packets shorter than 4 bytes or with another xid return 1 so the caller resends.
			if( packet.getLength()<4 || Byte2Int( m_bSendBuf, 0 ) != Byte2Int( m_bRecvBuf, 0 ))
				return 1;
			return 0;
		}
		catch( SocketTimeoutException e )
		{
			System.out.println( "Broadcast: receive timeout");
			return -1;
		}
		catch( Exception e )
		{	//read error
			e.printStackTrace();
			return -1;
		}
	}

	int SendRequest( byte[] buf, String strIp, int wPort )
	{
		try
		{
			InetAddress address; 
			address = InetAddress.getByName( strIp );
			DatagramPacket packet = new DatagramPacket( buf, buf.length, address, wPort );
			m_sock.send( packet );
			return 0;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return -1;
		}
	}

	protected int UpdateNotifyProc( String key, String value, String oldValue )
	{
		return 0;
	}

	int XdrGetLong()
	{
		// Reads four bytes big-endian and advances m_recvPoint by 4; each byte is masked to drop
		// sign extension.
		return (0xff000000 & (m_bRecvBuf[m_recvPoint++] <<24)) + (0x00ff0000 & (m_bRecvBuf[m_recvPoint++] <<16)) +
		(0x0000ff00 & (m_bRecvBuf[m_recvPoint++] <<8)) + (0xff & m_bRecvBuf[m_recvPoint++]);
	}

	void XdrPutBytes( byte[] data, int uiLen )
	{
		System.arraycopy( data, 0, m_bSendBuf, m_sendPoint, data.length );
		m_sendPoint += data.length;
	}

	void XdrPutLong( int value )
	{
		m_bSendBuf[m_sendPoint++] = (byte) (( value>>24 ) & 0xff );
		m_bSendBuf[m_sendPoint++] = (byte) (( value>>16 ) & 0xff );
		m_bSendBuf[m_sendPoint++] = (byte) (( value>>8 ) & 0xff );
		m_bSendBuf[m_sendPoint++] = (byte) (value & 0xff );
	}

	void XdrPutNullBytes( int uiLen )
	{
		for( int i=0; i<uiLen; i++ )
		{
			m_bSendBuf[m_sendPoint++] = 0;
		}
	}

	public void cleanup()
	{
		// Interrupts the worker before closing the socket it sends on, then empties the queue.
		interrupt();
		m_sock.close();
		clearQueue();
	}

	public boolean initialize()
	{
		// The flag stays false until run starts, so ConfigHandler.IsFailed("BROADCAST") reports a
		// mismatch whenever the module is configured on but its thread is not running.
		ConfigHandler.setEnabled( ConfigHandler.BROADCAST, false );

		if( IsWin32() )
			WIN32 = true;
//get server severity
		m_srvSeverity = NpcMain.cfgHandler().LoadIntKey( "BROADCAST_SEVERITY" );
//get recipient and severity
		getRecipAndSeverity( "BROADCAST", "BROADCAST_RECIPIENT" );

		try
		{
//created unbound so a privileged port can be bound below
			m_sock = new DatagramSocket( (SocketAddress) null );
		}
		catch( Exception e )
		{
		}

		// Tries ports from 1023 down to 600 and keeps the first that binds; if every bind fails,
		// m_nPort ends at 599 and the socket stays unbound.
		m_nPort = PRIVILEGE_PORT_END;
		while( m_nPort >= PRIVILEGE_PORT_START )
		{
			try
			{
				m_sock.bind( new InetSocketAddress( m_nPort ) );
			}
			catch( SocketException e )
			{
				m_nPort--;
				continue;
			}
			break;
		}
		System.out.println( "Broadcast bind in port " + m_nPort );
		start();
		return true;
	}

	public void run()
	{
		System.out.println( "Broadcast module start..." );
		ConfigHandler.setEnabled( ConfigHandler.BROADCAST, true );

		ArrayList queueOBj = getQueueObj();
		try
		{
			while( ! Thread.currentThread().isInterrupted() )
			{
				// The queue lock is held while the first batch is sent and also during the 100 ms
				// sleep.
				synchronized( queueOBj )
				{
					if (queueOBj.size() > 0)
					{
						ArrayList evts = (ArrayList)queueOBj.get(0);
						for( int i=0; i<evts.size(); i++)
						{
							BroadcastGenerate( (Event)evts.get(i));
						}
						// A batch is removed only after each of its events has been processed.
						queueOBj.remove(0);
					}
					sleep(100);
				}
			}
		}
		catch( InterruptedException e ){}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		// Cleared on exit, whether by interrupt or by an exception.
		ConfigHandler.setEnabled( ConfigHandler.BROADCAST, false );
	}

	void timeoutProc()
	{
	}
} // end of broadcast
