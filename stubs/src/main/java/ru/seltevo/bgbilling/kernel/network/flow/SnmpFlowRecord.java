// Stand-in for the billing host's SnmpFlowRecord: the last interface counters read over SNMP, turning each new
// reading into records of the octets passed since (an input record and an output record per interface).
package ru.seltevo.bgbilling.kernel.network.flow;

import java.util.ArrayList;
import java.util.List;

import seltevo.billing.server.netflow.packet.Flow;

public class SnmpFlowRecord
{
	/** a counter that went down counts from zero (device restart) instead of as a 32-bit overflow */
	public static boolean FIX_OVERFLOW = false;

	private final int iface;
	private long inOctets = -1;
	private long outOctets = -1;

	public SnmpFlowRecord( int iface )
	{
		this.iface = iface;
	}

	/** records of the octets since the previous reading; none for the first reading */
	public List<Data> update( long time, long in, long out )
	{
		List<Data> result = new ArrayList<Data>();
		if( inOctets >= 0 )
		{
			result.add( record( time, iface, 0, delta( inOctets, in ) ) );
			result.add( record( time, 0, iface, delta( outOctets, out ) ) );
		}
		inOctets = in;
		outOctets = out;
		return result;
	}

	private static long delta( long last, long current )
	{
		if( current >= last )
		{
			return current - last;
		}
		return FIX_OVERFLOW ? current : current + 0x100000000L - last;
	}

	private static Flow record( long time, int inputInterface, int outputInterface, long octets )
	{
		Flow flow = new Flow();
		flow.milliseconds = time;
		flow.inputInterface = inputInterface;
		flow.outputInterface = outputInterface;
		flow.octets = octets;
		return flow;
	}
}
