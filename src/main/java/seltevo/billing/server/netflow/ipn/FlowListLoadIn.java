/*
 * Adapts one FlowPacket to the LoadIn interface. Each getRecord call takes the next flow from the
 * packet's buffer and copies its interfaces, addresses, ports and octet count into a new
 * LogRecord. Once the buffer yields no flow, it returns null.
 */
package seltevo.billing.server.netflow.ipn;

import seltevo.billing.server.ipn.LogRecord;
import seltevo.billing.server.load.BaseLoader;
import seltevo.billing.server.load.LoadIn;
import seltevo.billing.server.netflow.packet.Flow;
import seltevo.billing.server.netflow.packet.FlowPacket;

/**
 * Loader from packet
 * 
 */
@Deprecated
public class FlowListLoadIn extends LoadIn
{
	private FlowPacket flows;

	/**
	 * Constructor
	 * 
	 * @param loader
	 * @param flows
	 */
	public FlowListLoadIn(BaseLoader loader, FlowPacket flows)
	{
		super(loader);
		this.flows = flows;
	}

	@Override
	public Object getRecord() {
		LogRecord record = null;

		// get next flow
		Flow flow = flows.getNextFlowFromBuffer();

		if(flow != null) {
			record = new LogRecord();
			
			record.fromIface = flow.inputInterface;
			record.toIface = flow.outputInterface;
			record.fromIp = flow.srcAddress;
			record.toIp = flow.dstAddress;
			record.fromPort = flow.srcPort;
			record.toPort = flow.dstPort;
			record.amount = flow.octets;
		}

		return record;
	}
}
