// Stand-in for the billing host's IpAddress (an IPv4 or IPv6 address as bytes): only the members the ipn module calls.
package ru.seltevo.common.inet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAddress
{
	public byte[] address;

	public IpAddress( byte[] address )
	{
		this.address = address;
	}

	/** the dotted (or IPv6) text form */
	@Override
	public String toString()
	{
		try
		{
			return InetAddress.getByAddress( address ).getHostAddress();
		}
		catch( UnknownHostException e )
		{
			return String.valueOf( address );
		}
	}
}
