// Stand-in for the billing host's IPUtils (IPv4 conversions): only the members the ipn module calls.
package seltevo.billing.common;

public class IPUtils
{
	/** an IPv4 subnet with its first and last host address */
	public static class Netv4
	{
		public long hostMin;
		public long hostMax;
	}

	public static String convertLongIpToString( long ip )
	{
		return ( ( ip >>> 24 ) & 0xFF ) + "." + ( ( ip >>> 16 ) & 0xFF ) + "." + ( ( ip >>> 8 ) & 0xFF ) + "." + ( ip & 0xFF );
	}

	/** dotted IPv4 to an unsigned value, def when it does not parse */
	public static long convertStringIPtoLong( String ip, long def )
	{
		if( ip == null )
		{
			return def;
		}
		String[] parts = ip.trim().split( "\\.", -1 );
		if( parts.length != 4 )
		{
			return def;
		}
		long result = 0;
		for( String part : parts )
		{
			try
			{
				int b = Integer.parseInt( part );
				if( b < 0 || b > 255 )
				{
					return def;
				}
				result = ( result << 8 ) | b;
			}
			catch( NumberFormatException e )
			{
				return def;
			}
		}
		return result;
	}

	/** dotted IPv4 as a signed int holding the same 32 bits, 0 when it does not parse */
	public static int convertStringIPtoInt( String ip )
	{
		return (int)convertStringIPtoLong( ip, 0 );
	}

	/** the first subnet with maskBits prefix lying wholly in [ip1, ip2], null if none fits */
	public static Netv4 subnet( long ip1, long ip2, short maskBits )
	{
		if( maskBits < 0 || maskBits > 32 )
		{
			return null;
		}
		long size = 1L << ( 32 - maskBits );
		long net = ( ip1 + size - 1 ) / size * size;
		if( net + size - 1 > ip2 )
		{
			return null;
		}
		Netv4 result = new Netv4();
		result.hostMin = size > 2 ? net + 1 : net;
		result.hostMax = size > 2 ? net + size - 2 : net + size - 1;
		return result;
	}
}
