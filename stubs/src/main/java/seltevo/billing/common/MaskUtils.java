// Stand-in for the billing host's MaskUtils (value sets "1-3,5" as bit masks): only the members the ipn module calls.
package seltevo.billing.common;

public class MaskUtils
{
	private final int from;
	private final int to;

	/** values from..to map to bits 0..(to - from) */
	public MaskUtils( int from, int to )
	{
		this.from = from;
		this.to = to;
	}

	public long stringToLong( String value )
	{
		long result = 0;
		if( value == null )
		{
			return result;
		}
		for( String part : value.split( "," ) )
		{
			part = part.trim();
			if( part.length() == 0 )
			{
				continue;
			}
			try
			{
				int pos = part.indexOf( '-', 1 );
				int v1 = Integer.parseInt( ( pos > 0 ? part.substring( 0, pos ) : part ).trim() );
				int v2 = pos > 0 ? Integer.parseInt( part.substring( pos + 1 ).trim() ) : v1;
				for( int v = Math.max( v1, from ); v <= Math.min( v2, to ); v++ )
				{
					result |= 1L << ( v - from );
				}
			}
			catch( NumberFormatException e )
			{
			}
		}
		return result;
	}

	public String longToString( long mask )
	{
		StringBuilder result = new StringBuilder();
		int v = from;
		while( v <= to )
		{
			if( ( mask & ( 1L << ( v - from ) ) ) == 0 )
			{
				v++;
				continue;
			}
			int end = v;
			while( end + 1 <= to && ( mask & ( 1L << ( end + 1 - from ) ) ) != 0 )
			{
				end++;
			}
			if( result.length() > 0 )
			{
				result.append( ',' );
			}
			result.append( v );
			if( end > v )
			{
				result.append( '-' ).append( end );
			}
			v = end + 1;
		}
		return result.toString();
	}
}
