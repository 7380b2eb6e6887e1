// Stand-in for the billing host's FlowPacket: a NetFlow v5 export datagram (24-byte header, 48-byte records).
package seltevo.billing.server.netflow.packet;

import java.nio.ByteBuffer;

public class FlowPacket
{
	private final ByteBuffer buffer;
	private final int count;
	private final long sysUptime;
	private final long exportMillis;
	private int index = 0;

	private FlowPacket( ByteBuffer buffer )
	{
		this.buffer = buffer;
		this.count = buffer.getShort( 2 ) & 0xFFFF;
		this.sysUptime = buffer.getInt( 4 ) & 0xFFFFFFFFL;
		this.exportMillis = (buffer.getInt( 8 ) & 0xFFFFFFFFL) * 1000 + (buffer.getInt( 12 ) & 0xFFFFFFFFL) / 1000000;
	}

	public static FlowPacket getPacket( ByteBuffer data )
	{
		int version = data.getShort( 0 ) & 0xFFFF;
		if( version != 5 )
		{
			throw new IllegalArgumentException( "Unsupported NetFlow version " + version );
		}
		FlowPacket packet = new FlowPacket( data );
		if( data.limit() < 24 + packet.count * 48 )
		{
			throw new IllegalArgumentException( "NetFlow v5 packet is shorter than its " + packet.count + " flows" );
		}
		return packet;
	}

	public int getFlowCount()
	{
		return count;
	}

	public Flow getNextFlowFromBuffer()
	{
		if( index >= count )
		{
			return null;
		}
		int off = 24 + 48 * index++;
		Flow flow = new Flow();
		flow.srcAddress = buffer.getInt( off ) & 0xFFFFFFFFL;
		flow.dstAddress = buffer.getInt( off + 4 ) & 0xFFFFFFFFL;
		flow.inputInterface = buffer.getShort( off + 12 ) & 0xFFFF;
		flow.outputInterface = buffer.getShort( off + 14 ) & 0xFFFF;
		flow.packets = buffer.getInt( off + 16 ) & 0xFFFFFFFFL;
		flow.octets = buffer.getInt( off + 20 ) & 0xFFFFFFFFL;
		// end of the flow in router uptime, turned into wall time by the export header (32-bit uptime wraps)
		flow.milliseconds = exportMillis - (int)(sysUptime - (buffer.getInt( off + 28 ) & 0xFFFFFFFFL));
		flow.srcPort = buffer.getShort( off + 32 ) & 0xFFFF;
		flow.dstPort = buffer.getShort( off + 34 ) & 0xFFFF;
		flow.protocol = buffer.get( off + 38 ) & 0xFF;
		flow.diffServ = (buffer.get( off + 39 ) & 0xFF) >> 2;
		return flow;
	}
}
