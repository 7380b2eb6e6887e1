// Stand-in for the billing host's Flow: one flow of an export packet, also the record the data logs hold.
package seltevo.billing.server.netflow.packet;

import seltevo.billing.common.IPUtils;

import ru.seltevo.bgbilling.kernel.network.flow.Data;

public class Flow
	implements Data
{
	public long milliseconds;
	public long srcAddress;
	public long dstAddress;
	public int srcPort;
	public int dstPort;
	public int inputInterface;
	public int outputInterface;
	public long octets;
	public long packets;
	public int protocol;
	public int diffServ;

	public long getMilliseconds()
	{
		return milliseconds;
	}

	public long getSrcAddress()
	{
		return srcAddress;
	}

	public long getDstAddress()
	{
		return dstAddress;
	}

	public int getSrcPort()
	{
		return srcPort;
	}

	public int getDstPort()
	{
		return dstPort;
	}

	public int getInputInterface()
	{
		return inputInterface;
	}

	public int getOutputInterface()
	{
		return outputInterface;
	}

	public long getOctets()
	{
		return octets;
	}

	public long getPackets()
	{
		return packets;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public int getDiffServ()
	{
		return diffServ;
	}

	@Override
	public String toString()
	{
		return milliseconds + " " + IPUtils.convertLongIpToString( srcAddress ) + ":" + srcPort + " -> "
			+ IPUtils.convertLongIpToString( dstAddress ) + ":" + dstPort + " [" + inputInterface + "->"
			+ outputInterface + "] proto " + protocol + " dscp " + diffServ + " " + octets + " bytes " + packets + " pkts";
	}
}
