package com.quadefen.Jnpc.utl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Discovery receiver: on the multicast socket joined to the group, each datagram is answered,
 * unicast to its sender, with the server's version text, so a management tool finds the servers.
 */
public class MottagareSvr extends Thread
{
	MulticastSocket	m_socket;
	String		m_version = "";

	public MottagareSvr( MulticastSocket so, InetAddress group, int port )
	{
		m_socket = so;
		setDaemon( true );
	}

	public void setVersion( String version )
	{
		m_version = version;
	}

	/** Ends the discovery answers: run() stops when the socket closes. */
	public void close()
	{
		m_socket.close();
	}

	public void run()
	{
		byte[] buf = new byte[1024];
		try
		{
			while( true )
			{
				DatagramPacket request = new DatagramPacket( buf, buf.length );
				m_socket.receive( request );
				byte[] answer = m_version.getBytes();
				m_socket.send( new DatagramPacket( answer, answer.length, request.getAddress(), request.getPort() ) );
			}
		}
		catch( IOException e )
		{
			System.out.println( "Discovery receiver stopped: " + e );
		}
	}
}
