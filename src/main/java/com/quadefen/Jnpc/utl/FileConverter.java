package com.quadefen.Jnpc.utl;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Converts the NPC configuration text to its binary form (the ./config file) and back.
 * Binary form, every byte below 0x80 so it passes unchanged through a String:
 *   0  4  mark 0x0e 'N' 'C' 'F'
 *   4  4  n, the text length in bytes, 7 bits a byte, least significant first
 *   8  m  the text's bits taken 7 at a time, most significant first, the last group padded
 *         with zero bits (m = (8n+6)/7); group i is stored as (g + 37*i + 11) & 0x7f
 */
public class FileConverter
{
	static final byte[] MARK = { 0x0e, 'N', 'C', 'F' };
	byte[]	m_text = new byte[0];
	byte[]	m_bin = encode( m_text );

	static byte[] encode( byte[] text )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write( MARK, 0, 4 );
		for( int i = 0; i < 4; i++ )
			out.write( (text.length >> (7 * i)) & 0x7f );

		int acc = 0, bits = 0, i = 0;
		for( int k = 0; k < text.length; k++ )
		{
			acc = (acc << 8) | (text[k] & 0xff);
			bits += 8;
			while( bits >= 7 )
			{
				bits -= 7;
				out.write( ((acc >> bits) + 37 * i++ + 11) & 0x7f );
			}
		}
		if( bits > 0 )
			out.write( ((acc << (7 - bits)) + 37 * i + 11) & 0x7f );
		return out.toByteArray();
	}

	/**
	 * Gives null when bin is not in the binary form.
	 */
	static byte[] decode( byte[] bin )
	{
		if( bin.length < 8 || bin[0] != MARK[0] || bin[1] != MARK[1] || bin[2] != MARK[2] || bin[3] != MARK[3] )
			return null;

		int n = 0;
		for( int i = 0; i < 4; i++ )
			n |= (bin[4 + i] & 0x7f) << (7 * i);
		if( bin.length != 8 + (8L * n + 6) / 7 )
			return null;

		byte[] text = new byte[n];
		int acc = 0, bits = 0, k = 0;
		for( int i = 0; i < bin.length - 8; i++ )
		{
			if( bin[8 + i] < 0 )
				return null;
			acc = (acc << 7) | ((bin[8 + i] - 37 * i - 11) & 0x7f);
			bits += 7;
			if( bits >= 8 && k < n )
			{
				bits -= 8;
				text[k++] = (byte) (acc >> bits);
			}
		}
		return text;
	}

	/**
	 * Reads a file in the binary form; false when it can't be read or is not in that form.
	 */
	public boolean ReadBinFile( String path )
	{
		try
		{
			FileInputStream in = new FileInputStream( path );
			byte[] bin = in.readAllBytes();
			in.close();
			byte[] text = decode( bin );
			if( text == null )
				return false;
			m_bin = bin;
			m_text = text;
			return true;
		}
		catch( IOException e )
		{
			return false;
		}
	}

	/**
	 * Reads the configuration text.
	 */
	public void ReadInputStream( InputStream in ) throws IOException
	{
		m_text = in.readAllBytes();
		m_bin = encode( m_text );
	}

	public void Write2BinaryFile( String path ) throws IOException
	{
		FileOutputStream out = new FileOutputStream( path );
		out.write( m_bin );
		out.close();
	}

	public String getTextString()
	{
		return new String( m_text );
	}

	public String getBinString()
	{
		return new String( m_bin );
	}
}
