// Stand-in for the billing host's common Utils: only the members the ipn module calls.
package ru.seltevo.common;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class Utils
{
	private static final Pattern EMAIL = Pattern.compile( "^[\\w.%+-]+@[\\w.-]+\\.[A-Za-z]{2,}$" );
	private static final Pattern MAC = Pattern.compile( "^([0-9A-Fa-f]{2}[-:]){5}[0-9A-Fa-f]{2}$" );
	private static final Pattern ARRAY = Pattern.compile( "^\\s*-?\\d+\\s*(,\\s*-?\\d+\\s*)*$" );

	public static int parseInt( String value )
	{
		return parseInt( value, 0 );
	}

	public static int parseInt( String value, int def )
	{
		if( value == null )
		{
			return def;
		}
		try
		{
			return Integer.parseInt( value.trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	public static long parseLong( String value )
	{
		return parseLong( value, 0L );
	}

	public static long parseLong( String value, long def )
	{
		if( value == null )
		{
			return def;
		}
		try
		{
			return Long.parseLong( value.trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	public static boolean parseBoolean( String value )
	{
		return parseBoolean( value, false );
	}

	public static boolean parseBoolean( String value, boolean def )
	{
		if( isBlankString( value ) )
		{
			return def;
		}
		value = value.trim();
		return "1".equals( value ) || "true".equalsIgnoreCase( value ) || "yes".equalsIgnoreCase( value ) || "on".equalsIgnoreCase( value );
	}

	public static boolean isEmptyString( String value )
	{
		return value == null || value.length() == 0;
	}

	public static boolean isBlankString( String value )
	{
		return value == null || value.trim().length() == 0;
	}

	public static boolean notBlankString( String value )
	{
		return !isBlankString( value );
	}

	public static String maskNull( String value )
	{
		return value == null ? "" : value;
	}

	public static boolean checkEmail( String value )
	{
		if( value == null )
		{
			return false;
		}
		for( String mail : value.split( "\\s*[,;]\\s*" ) )
		{
			if( !EMAIL.matcher( mail.trim() ).matches() )
			{
				return false;
			}
		}
		return true;
	}

	public static boolean checkMacAddres( String value )
	{
		return value != null && MAC.matcher( value.trim() ).matches();
	}

	/** true when the string is a comma separated list of integers */
	public static boolean isArrayString( String value )
	{
		return value != null && ARRAY.matcher( value ).matches();
	}

	public static List<String> stringToList( String value )
	{
		List<String> result = new ArrayList<String>();
		if( value == null )
		{
			return result;
		}
		for( String s : value.split( "," ) )
		{
			s = s.trim();
			if( s.length() > 0 )
			{
				result.add( s );
			}
		}
		return result;
	}

	public static List<Integer> stringToIntegerList( String value )
	{
		List<Integer> result = new ArrayList<Integer>();
		for( String s : stringToList( value ) )
		{
			try
			{
				result.add( Integer.parseInt( s ) );
			}
			catch( NumberFormatException e )
			{
			}
		}
		return result;
	}

	public static Set<Integer> stringToIntegerSet( String value )
	{
		return new LinkedHashSet<Integer>( stringToIntegerList( value ) );
	}

	public static Set<Integer> toIntegerSet( String value )
	{
		return stringToIntegerSet( value );
	}

	public static String listToString( Collection<?> list )
	{
		StringBuilder result = new StringBuilder();
		if( list == null )
		{
			return "";
		}
		for( Iterator<?> it = list.iterator(); it.hasNext(); )
		{
			result.append( it.next() );
			if( it.hasNext() )
			{
				result.append( ',' );
			}
		}
		return result.toString();
	}

	/** key=value pairs joined with '&', keys and values URL encoded */
	public static String pairHashToString( Map<String, String> map )
	{
		StringBuilder result = new StringBuilder();
		for( Map.Entry<String, String> e : map.entrySet() )
		{
			if( result.length() > 0 )
			{
				result.append( '&' );
			}
			result.append( encode( e.getKey() ) ).append( '=' ).append( encode( e.getValue() ) );
		}
		return result.toString();
	}

	public static Map<String, String> stringToPairsHash( String value )
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		if( value == null )
		{
			return result;
		}
		for( String pair : value.split( "&" ) )
		{
			int pos = pair.indexOf( '=' );
			if( pos > 0 )
			{
				result.put( decode( pair.substring( 0, pos ) ), decode( pair.substring( pos + 1 ) ) );
			}
		}
		return result;
	}

	private static String encode( String value )
	{
		try
		{
			return URLEncoder.encode( maskNull( value ), "UTF-8" );
		}
		catch( UnsupportedEncodingException e )
		{
			throw new IllegalStateException( e );
		}
	}

	private static String decode( String value )
	{
		try
		{
			return URLDecoder.decode( value, "UTF-8" );
		}
		catch( UnsupportedEncodingException e )
		{
			throw new IllegalStateException( e );
		}
	}

	/** bytes as upper case hex pairs joined with single spaces: "0A FF 00" */
	public static String bytesToString( byte[] bytes )
	{
		StringBuilder result = new StringBuilder();
		for( int i = 0; bytes != null && i < bytes.length; i++ )
		{
			if( i > 0 )
			{
				result.append( ' ' );
			}
			result.append( String.format( "%02X", bytes[i] & 0xFF ) );
		}
		return result.toString();
	}

	/** reverse of {@link #bytesToString(byte[])}; separators (space, '-', ':') are skipped */
	public static byte[] hexStringToBytes( String value )
	{
		String hex = value == null ? "" : value.replaceAll( "[^0-9A-Fa-f]", "" );
		byte[] result = new byte[hex.length() / 2];
		for( int i = 0; i < result.length; i++ )
		{
			result[i] = (byte)Integer.parseInt( hex.substring( i * 2, i * 2 + 2 ), 16 );
		}
		return result;
	}

	public static byte[] convertIntToBytes( int value )
	{
		return new byte[] { (byte)( value >>> 24 ), (byte)( value >>> 16 ), (byte)( value >>> 8 ), (byte)value };
	}

	/** number of pages of pageSize needed for count items */
	public static int pageCount( int count, int pageSize )
	{
		return ( count + pageSize - 1 ) / pageSize;
	}

	public static String formatBigDecimalSumm( BigDecimal value )
	{
		return value == null ? "0.00" : value.setScale( 2, RoundingMode.HALF_UP ).toPlainString();
	}

	public static String memoryStatus()
	{
		Runtime rt = Runtime.getRuntime();
		long mb = 1024 * 1024;
		return "Memory: used " + ( rt.totalMemory() - rt.freeMemory() ) / mb + " Mb, free " + rt.freeMemory() / mb
			+ " Mb, total " + rt.totalMemory() / mb + " Mb, max " + rt.maxMemory() / mb + " Mb";
	}

	@SuppressWarnings( "unchecked" )
	public static <T> T newInstance( String className, Class<T> type )
	{
		try
		{
			Class<?> clazz = Class.forName( className );
			if( type != null && !type.isAssignableFrom( clazz ) )
			{
				return null;
			}
			return (T)clazz.getDeclaredConstructor().newInstance();
		}
		catch( Exception e )
		{
			return null;
		}
	}
}
