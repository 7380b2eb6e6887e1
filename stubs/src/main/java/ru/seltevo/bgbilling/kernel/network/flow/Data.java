// Stand-in for the billing host's flow record interface: one IPv4 flow as the data logs hold it.
package ru.seltevo.bgbilling.kernel.network.flow;

public interface Data
{
	public long getMilliseconds();

	public long getSrcAddress();

	public long getDstAddress();

	public int getSrcPort();

	public int getDstPort();

	public int getInputInterface();

	public int getOutputInterface();

	public long getOctets();

	public long getPackets();

	public int getProtocol();

	public int getDiffServ();
}
