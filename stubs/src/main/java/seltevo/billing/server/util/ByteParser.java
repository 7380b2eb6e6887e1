// Stand-in for the billing host's ByteParser (unsigned big-endian numbers from a byte buffer): only the members the ipn module calls.
package seltevo.billing.server.util;

public class ByteParser
{
	private final byte[] data;

	public ByteParser( byte[] data )
	{
		this.data = data;
	}

	/** length bytes from offset as an unsigned big-endian number; name tells the field in errors */
	public long getLong( int offset, int length, String name )
	{
		if( offset < 0 || length > 8 || offset + length > data.length )
		{
			throw new IllegalArgumentException( "Field " + name + " is out of the buffer: " + offset + "+" + length );
		}
		long result = 0;
		for( int i = offset; i < offset + length; i++ )
		{
			result = ( result << 8 ) | ( data[i] & 0xFF );
		}
		return result;
	}

	public int getInt( int offset, int length, String name )
	{
		return (int)getLong( offset, length, name );
	}
}
