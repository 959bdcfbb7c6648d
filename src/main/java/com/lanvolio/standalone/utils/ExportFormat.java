/*
 * Converts a device list to tab-separated UTF-8 text and back. encode writes the header and one
 * escaped line per device. decode checks the header and splits each line into exactly FIELD_COUNT
 * fields to rebuild the devices; any malformed line rejects the whole text. unescape undoes
 * escape, except that a null value comes back as an empty string. The escaping keeps tabs and line
 * breaks inside values from breaking the line and field split.
 */
package com.lanvolio.standalone.utils;

import core.common.app.model.Device;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Device list export format (export.pion).<br>
 * UTF-8 text: the header line "PION\t1", then one device per line with the fields that EditDevice
 * edits, separated by tabs:<br>
 * name, address, port, useMagicIp, eventRecordOnly, enhancedSearch, highresChannel, autoLogin,
 * encrypted, userId, password<br>
 * Flags are "1" / "0". The login values are written as stored (encrypted when the device is).
 * Backslash, tab, CR and LF inside a value are escaped as \\, \t, \r, \n.
 */
public class ExportFormat
{
	private static final String HEADER = "PION\t1";
	/**
	 * Eleven fields per device line; decode rejects a line with any other count.
	 */
	private static final int FIELD_COUNT = 11;

	/**
	 * Encodes the devices into the export format.
	 *
	 * @param devices devices to write (null writes only the header)
	 * @return UTF-8 bytes of the text
	 */
	public static byte[] encode( List<Device> devices )
	{
		StringBuilder sb = new StringBuilder( HEADER ).append( '\n' );
		if( devices != null )
		{
			for( Device device : devices )
			{
				// The field order here must match the indexes read in decode.
				sb.append( escape( device.name ) ).append( '\t' )
					.append( escape( device.address ) ).append( '\t' )
					.append( device.port ).append( '\t' )
					.append( flag( device.useMagicIp ) ).append( '\t' )
					.append( flag( device.eventRecordOnly ) ).append( '\t' )
					.append( flag( device.enhancedSearch ) ).append( '\t' )
					.append( flag( device.highresChannel ) ).append( '\t' )
					.append( flag( device.autoLogin ) ).append( '\t' )
					.append( flag( device.encrypted ) ).append( '\t' )
					.append( escape( device.userId ) ).append( '\t' )
					.append( escape( device.password ) ).append( '\n' );
			}
		}
		return( sb.toString().getBytes( StandardCharsets.UTF_8 ) );
	}

	/**
	 * Decodes an export. The devices come back unsaved (index 0).
	 *
	 * @param data file contents
	 * @return the devices, or null when the data is not in this format
	 */
	public static List<Device> decode( byte[] data )
	{
		// Accepts both LF and CRLF line ends. split drops trailing empty strings, so a final
		// newline adds no line. Empty data gives one empty line, which fails the header check.
		String[] lines = new String( data, StandardCharsets.UTF_8 ).split( "\r?\n" );
		// The header must match exactly; a header line with anything extra, such as a byte order
		// mark, is rejected.
		if( !HEADER.equals( lines[0] ) )
		{
			return( null );
		}

		List<Device> devices = new ArrayList<Device>();
		for( int i = 1; i < lines.length; i++ )
		{
			if( lines[i].isEmpty() )
			{
				continue;
			}

			// The -1 limit keeps trailing empty fields. A device with an empty password still
			// yields 11 fields, where a plain split would give 10 and reject the line.
			String[] fields = lines[i].split( "\t", -1 );
			if( fields.length != FIELD_COUNT )
			{
				// One bad line makes the whole export invalid, not just that device.
				return( null );
			}

			Device device = new Device();
			device.name = unescape( fields[0] );
			device.address = unescape( fields[1] );
			try
			{
				device.port = Integer.parseInt( fields[2] );
			}
			catch( NumberFormatException e )
			{
				return( null );
			}
			// Any value other than "1" reads as false.
			device.useMagicIp = "1".equals( fields[3] );
			device.eventRecordOnly = "1".equals( fields[4] );
			device.enhancedSearch = "1".equals( fields[5] );
			device.highresChannel = "1".equals( fields[6] );
			device.autoLogin = "1".equals( fields[7] );
			device.encrypted = "1".equals( fields[8] );
			device.userId = unescape( fields[9] );
			device.password = unescape( fields[10] );
			devices.add( device );
		}
		return( devices );
	}

	private static String flag( boolean value )
	{
		return( value ? "1" : "0" );
	}

	private static String escape( String value )
	{
		// A null value is written as empty and reads back as "", not null.
		if( value == null )
		{
			return( "" );
		}

		StringBuilder sb = new StringBuilder( value.length() );
		for( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt( i );
			switch( c )
			{
				case '\\': sb.append( "\\\\" ); break;
				case '\t': sb.append( "\\t" ); break;
				case '\r': sb.append( "\\r" ); break;
				case '\n': sb.append( "\\n" ); break;
				default: sb.append( c ); break;
			}
		}
		return( sb.toString() );
	}

	private static String unescape( String value )
	{
		StringBuilder sb = new StringBuilder( value.length() );
		for( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt( i );
			// A backslash as the last character has nothing to escape and is kept as it is.
			if( ( c == '\\' ) && ( i + 1 < value.length() ) )
			{
				char escaped = value.charAt( ++i );
				switch( escaped )
				{
					case 't': sb.append( '\t' ); break;
					case 'r': sb.append( '\r' ); break;
					case 'n': sb.append( '\n' ); break;
					// Any other escaped character stands for itself; this is how a doubled
					// backslash turns back into one.
					default: sb.append( escaped ); break;
				}
			}
			else
			{
				sb.append( c );
			}
		}
		return( sb.toString() );
	}
}
