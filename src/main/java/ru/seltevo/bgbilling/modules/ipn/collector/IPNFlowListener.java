/*
 * Receives UDP flow export packets on one port and turns each packet into Flow records written to
 * a per-source hourly log. newInstance picks a decoder subclass by source type. The base class
 * owns the socket setup, the statistics counters and the per-packet Runnable, which maps the
 * sender address to a Source, calls the subclass decode and hands every decoded flow to the
 * IPHourlyDataLogger. The template decoder keeps templates between packets in a map shared by all
 * processing runnables; the NetFlow v5 and sFlow decoders keep no state. startListener starts
 * receiving, and toString reports the counters.
 */
package ru.seltevo.bgbilling.modules.ipn.collector;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.ext.DatagramChannelListener;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.netflow.ipn.NetFlowSetup;
import seltevo.billing.server.netflow.ipn.SourceSelector;
import seltevo.billing.server.netflow.packet.Flow;
import seltevo.billing.server.netflow.packet.FlowPacket;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogger;

/**
 * Слушатель UDP порта с flow одного типа (netflow v5, netflow v9, IPFIX, sFlow v5): источник
 * определяется по адресу экспортера через {@link SourceSelector}, каждый flow пишется в часовой лог источника.
 */
public abstract class IPNFlowListener
	extends DatagramChannelListener<NetFlowSetup>
{
	private static final Logger logger = Logger.getLogger( IPNFlowListener.class );
	/**
	 * Mask that reads a signed int as an unsigned 32-bit value, e.g. -1 & UINT gives 4294967295.
	 */
	private static final long UINT = 0xFFFFFFFFL;

	/**
	 * Keys of the two parameters that newWorkerContext puts into every worker context.
	 */
	public static final DataLog.Parameter<Integer> PORT = new DataLog.Parameter<Integer>( "port" );
	public static final DataLog.Parameter<String> SOURCES = new DataLog.Parameter<String>( "sources" );

	protected final int typeId;
	private final String sources;
	private final int socketBufferSize;
	private final SourceSelector ss;
	private final IPHourlyDataLogger dataLogger;

	/**
	 * Statistics since start, updated by the processing runnables and read by toString. packets
	 * counts every received packet, ignored those from unknown exporters, flows the records passed
	 * to the logger, and errors the packets whose decoding or logging threw.
	 */
	private final AtomicLong packets = new AtomicLong();
	private final AtomicLong flows = new AtomicLong();
	private final AtomicLong ignored = new AtomicLong();
	private final AtomicLong errors = new AtomicLong();

	/**
	 * Dispatches on the source type. NetFlow v9 and IPFIX share one template-based decoder, and
	 * any type id other than the four listed throws IllegalArgumentException.
	 */
	public static IPNFlowListener newInstance( NetFlowSetup setup, int port, int threadCount, int packetBufferSize, int socketBufferSize,
											   SourceSelector ss, IPHourlyDataLogger dataLogger, int typeId, String sources )
	{
		if( typeId == Source.Type.netflow.typeId )
		{
			return new NetFlow5Listener( setup, port, threadCount, packetBufferSize, socketBufferSize, ss, dataLogger, typeId, sources );
		}
		else if( typeId == Source.Type.netflow9.typeId || typeId == Source.Type.ipfix.typeId )
		{
			return new TemplateFlowListener( setup, port, threadCount, packetBufferSize, socketBufferSize, ss, dataLogger, typeId, sources );
		}
		else if( typeId == Source.Type.sflow.typeId )
		{
			return new SFlowListener( setup, port, threadCount, packetBufferSize, socketBufferSize, ss, dataLogger, typeId, sources );
		}
		throw new IllegalArgumentException( "type=" + typeId );
	}

	protected IPNFlowListener( NetFlowSetup setup, int port, int threadCount, int packetBufferSize, int socketBufferSize,
							   SourceSelector ss, IPHourlyDataLogger dataLogger, int typeId, String sources )
	{
		// The worker context comes from a static helper because instance fields can't be used in
		// an argument to super.
		super( port, threadCount, true, logger, packetBufferSize, newWorkerContext( port, sources ), setup );
		this.typeId = typeId;
		this.sources = sources;
		this.socketBufferSize = socketBufferSize;
		this.ss = ss;
		this.dataLogger = dataLogger;
	}

	private static FlowListenerWorkerContext newWorkerContext( int port, String sources )
	{
		// LinkedHashMap keeps the parameters in the order they are put: port, then sources.
		Map<DataLog.Parameter<?>, Object> parameters = new LinkedHashMap<DataLog.Parameter<?>, Object>();
		parameters.put( PORT, port );
		parameters.put( SOURCES, sources );
		return new FlowListenerWorkerContext( parameters );
	}

	@Override
	public void init()
	{
		try
		{
			// A refused size only logs a warning and super.init still runs; toString shows the
			// size the socket actually reports.
			channel.socket().setReceiveBufferSize( socketBufferSize );
		}
		catch( SocketException e )
		{
			logger.warn( "Port " + port + ": can't set receive buffer size " + socketBufferSize + ": " + e.getMessage() );
		}
		super.init();
	}

	public void startListener()
	{
		setPriority( Thread.MAX_PRIORITY );
		start();
	}

	@Override
	public Runnable createProcessingRunnable( final SocketAddress client, final ByteBuffer data )
	{
		return new Runnable()
		{
			public void run()
			{
				InetSocketAddress exporter = (InetSocketAddress)client;
				packets.incrementAndGet();
				// The source is looked up by the numeric exporter address; a packet whose address
				// has no source is counted as ignored and is never decoded.
				Source source = ss.getAddressSource( IPUtils.convertStringIPtoLong( exporter.getAddress().getHostAddress(), -1 ) );
				if( source == null )
				{
					ignored.incrementAndGet();
					if( logger.isDebugEnabled() )
					{
						logger.debug( "Ignore packet from " + exporter );
					}
					return;
				}
				try
				{
					// decode builds the whole list before any flow is logged, so a packet that
					// fails to decode adds nothing. If logging throws partway through, the flows
					// already added stay logged and the rest are lost.
					for( Flow flow : decode( exporter, data ) )
					{
						dataLogger.add( source, flow );
						flows.incrementAndGet();
					}
				}
				catch( Exception e )
				{
					// Every exception is counted once per packet and logged with its stack trace,
					// and the runnable then ends normally. This includes an out-of-range absolute
					// read on a short packet and a failed version check.
					errors.incrementAndGet();
					logger.error( "Packet from " + exporter + ": " + e.getMessage(), e );
				}
			}
		};
	}

	/**
	 * Implementations read data with absolute offsets from index 0 up to its limit and may throw
	 * on a malformed packet; the caller counts that as an error.
	 */
	protected abstract List<Flow> decode( InetSocketAddress exporter, ByteBuffer data );

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append( "port " ).append( port ).append( " (" ).append( Source.typeToName( typeId ) );
		result.append( ", sources " ).append( sources ).append( ")" );
		// Each counter is read on its own, so while packets arrive the line is not one consistent
		// snapshot.
		result.append( "; packets: " ).append( packets ).append( "; flows: " ).append( flows );
		result.append( "; ignored: " ).append( ignored ).append( "; errors: " ).append( errors );
		if( pool != null )
		{
			result.append( "; queue_size: " ).append( pool.getQueue().size() );
			result.append( "; threads_active: " ).append( pool.getActiveCount() );
		}
		try
		{
			// When the socket can't report its receive buffer, that field is left out of the line.
			result.append( "; recv_socket_buf_size: " ).append( channel.socket().getReceiveBufferSize() );
		}
		catch( SocketException e )
		{
		}
		result.append( "; recv_buf_size: " ).append( byteBufferCapacity );
		return result.toString();
	}

	/**
	 * NetFlow v5.
	 */
	private static class NetFlow5Listener
		extends IPNFlowListener
	{
		NetFlow5Listener( NetFlowSetup setup, int port, int threadCount, int packetBufferSize, int socketBufferSize,
						  SourceSelector ss, IPHourlyDataLogger dataLogger, int typeId, String sources )
		{
			super( setup, port, threadCount, packetBufferSize, socketBufferSize, ss, dataLogger, typeId, sources );
		}

		@Override
		protected List<Flow> decode( InetSocketAddress exporter, ByteBuffer data )
		{
			// FlowPacket parses the v5 header, and flows are pulled until it returns null. The
			// header flow count is used only as the initial list capacity.
			FlowPacket packet = FlowPacket.getPacket( data );
			List<Flow> result = new ArrayList<Flow>( packet.getFlowCount() );
			Flow flow;
			while( (flow = packet.getNextFlowFromBuffer()) != null )
			{
				result.add( flow );
			}
			return result;
		}
	}

	/**
	 * NetFlow v9 и IPFIX: шаблоны запоминаются по экспортеру, source id (observation domain) и номеру шаблона.
	 */
	private static class TemplateFlowListener
		extends IPNFlowListener
	{
		/**
		 * True for IPFIX (version 10, template set id 2, 16-byte header) and false for NetFlow v9
		 * (version 9, template set id 0, 20-byte header).
		 */
		private final boolean ipfix;
		/** ключ - "адрес/домен/шаблон", значение - пары (тип поля, длина) */
		private final Map<String, int[]> templates = new ConcurrentHashMap<String, int[]>();

		TemplateFlowListener( NetFlowSetup setup, int port, int threadCount, int packetBufferSize, int socketBufferSize,
							  SourceSelector ss, IPHourlyDataLogger dataLogger, int typeId, String sources )
		{
			super( setup, port, threadCount, packetBufferSize, socketBufferSize, ss, dataLogger, typeId, sources );
			ipfix = typeId == Source.Type.ipfix.typeId;
		}

		@Override
		protected List<Flow> decode( InetSocketAddress exporter, ByteBuffer data )
		{
			// The version is checked against this listener's type, so a v9 packet on an IPFIX port
			// is rejected as an error.
			int version = data.getShort( 0 ) & 0xFFFF;
			if( version != (ipfix ? 10 : 9) )
			{
				throw new IllegalArgumentException( "Unsupported version " + version );
			}
			long sysUptime = -1, exportMillis, domain;
			int pos, limit = data.limit();
			if( ipfix )
			{
				// IPFIX carries the message length at offset 2, and sets are never read past it
				// even if the datagram is longer.
				limit = Math.min( limit, data.getShort( 2 ) & 0xFFFF );
				// The export time in seconds is scaled to milliseconds. It is the default time of
				// every record in the packet.
				exportMillis = (data.getInt( 4 ) & UINT) * 1000;
				domain = data.getInt( 12 ) & UINT;
				pos = 16;
			}
			else
			{
				// Only v9 has sysUptime. It stays -1 for IPFIX, which switches off the
				// LAST_SWITCHED conversion in readRecords.
				sysUptime = data.getInt( 4 ) & UINT;
				exportMillis = (data.getInt( 8 ) & UINT) * 1000;
				domain = data.getInt( 16 ) & UINT;
				pos = 20;
			}
			String prefix = exporter.getAddress().getHostAddress() + "/" + domain + "/";

			List<Flow> result = new ArrayList<Flow>();
			// Walks the sets in packet order. Each set starts with a 2-byte id and a 2-byte length
			// that includes those 4 bytes, so a template set earlier in the same packet is already
			// usable by the data sets after it.
			while( pos + 4 <= limit )
			{
				int setId = data.getShort( pos ) & 0xFFFF;
				int end = pos + (data.getShort( pos + 2 ) & 0xFFFF);
				// A length below 4 would never advance and one past the limit would overrun, so
				// the rest of the packet is dropped; flows read so far are kept.
				if( end < pos + 4 || end > limit )
				{
					break;
				}
				if( setId == (ipfix ? 2 : 0) )
				{
					readTemplates( data, pos + 4, end, prefix );
				}
				else if( setId >= 256 )
				{
					// Data sets whose template hasn't yet arrived from this exporter and domain
					// are skipped silently. Set ids below 256 other than the template set are
					// skipped too.
					int[] template = templates.get( prefix + setId );
					if( template != null )
					{
						readRecords( data, pos + 4, end, template, exportMillis, sysUptime, result );
					}
				}
				pos = end;
			}
			return result;
		}

		private void readTemplates( ByteBuffer data, int pos, int end, String prefix )
		{
			while( pos + 4 <= end )
			{
				int id = data.getShort( pos ) & 0xFFFF;
				int count = data.getShort( pos + 2 ) & 0xFFFF;
				pos += 4;
				// A template id below 256 stops reading the rest of this template set.
				if( id < 256 )
				{
					return;
				}
				// Fields are stored flat as (type, length) pairs, so template[2k] is the type and
				// template[2k+1] the length of field k.
				int[] fields = new int[count * 2];
				for( int i = 0; i < count; i++ )
				{
					int type = data.getShort( pos ) & 0xFFFF;
					fields[i * 2] = type;
					fields[i * 2 + 1] = data.getShort( pos + 2 ) & 0xFFFF;
					pos += 4;
					// поле предприятия (IPFIX): не читаем
					if( ipfix && (type & 0x8000) != 0 )
					{
						// An enterprise field keeps its length but gets type -1, which no case in
						// readRecords matches, and its 4-byte enterprise number is stepped over.
						fields[i * 2] = -1;
						pos += 4;
					}
				}
				// A later template with the same key replaces the earlier one for all following
				// packets.
				templates.put( prefix + id, fields );
			}
		}

		private void readRecords( ByteBuffer data, int pos, int end, int[] template, long exportMillis, long sysUptime,
								  List<Flow> result )
		{
			// minLength is the shortest possible record, with variable-length fields (length
			// 65535) counted as their 1-byte length prefix. For example, fields of lengths 4, 4
			// and 65535 give 9.
			int minLength = 0;
			for( int i = 1; i < template.length; i += 2 )
			{
				minLength += template[i] == 65535 ? 1 : template[i];
			}
			// Records are read while at least minLength bytes remain, so trailing padding shorter
			// than a record ends the loop. minLength > 0 keeps a template with no fields from
			// looping forever.
			while( minLength > 0 && end - pos >= minLength )
			{
				Flow flow = new Flow();
				// The default time is the export time; a time field in the record replaces it, and
				// any later time field in the same record overrides an earlier one.
				flow.milliseconds = exportMillis;
				for( int i = 0; i < template.length; i += 2 )
				{
					int length = template[i + 1];
					// поле переменной длины (IPFIX)
					if( length == 65535 )
					{
						// The length is one byte, or 255 followed by a 2-byte length.
						length = data.get( pos++ ) & 0xFF;
						if( length == 255 )
						{
							length = data.getShort( pos ) & 0xFFFF;
							pos += 2;
						}
					}
					// A field running past the set end drops the partly read record and the rest
					// of the set.
					if( pos + length > end )
					{
						return;
					}
					long value = 0;
					// Fields longer than 8 bytes don't fit a long, so they are stepped over with
					// value 0, e.g. 16-byte addresses.
					for( int b = 0; b < length && length <= 8; b++ )
					{
						value = (value << 8) | (data.get( pos + b ) & 0xFF);
					}
					pos += length;
					switch( template[i] )
					{
						case 1: flow.octets = value; break;
						case 2: flow.packets = value; break;
						case 4: flow.protocol = (int)value; break;
						// The top six bits of the ToS byte are kept, e.g. 0xB8 >> 2 = 46.
						case 5: flow.diffServ = (int)value >> 2; break;
						case 7: flow.srcPort = (int)value; break;
						case 8: flow.srcAddress = value; break;
						case 10: flow.inputInterface = (int)value; break;
						case 11: flow.dstPort = (int)value; break;
						case 12: flow.dstAddress = value; break;
						case 14: flow.outputInterface = (int)value; break;
						// LAST_SWITCHED, время работы роутера в мс (v9)
						case 21:
							if( sysUptime >= 0 )
							{
								// The flow ended (sysUptime - value) ms before export. For
								// example, uptime 100000 and value 95000 give exportMillis - 5000.
								flow.milliseconds = exportMillis - (int)(sysUptime - value);
							}
							break;
						// Type 151 is taken as seconds and type 153 as milliseconds.
						case 151: flow.milliseconds = value * 1000; break;
						case 153: flow.milliseconds = value; break;
					}
				}
				// Every record is added even if it has none of the mapped fields; unset fields
				// keep the values from new Flow().
				result.add( flow );
			}
		}
	}

	/**
	 * sFlow v5: выборки пакетов (flow sample и expanded flow sample) с заголовком IPv4, объем умножается
	 * на частоту выборки; счетчики интерфейсов пропускаются.
	 */
	private static class SFlowListener
		extends IPNFlowListener
	{
		SFlowListener( NetFlowSetup setup, int port, int threadCount, int packetBufferSize, int socketBufferSize,
					   SourceSelector ss, IPHourlyDataLogger dataLogger, int typeId, String sources )
		{
			super( setup, port, threadCount, packetBufferSize, socketBufferSize, ss, dataLogger, typeId, sources );
		}

		@Override
		protected List<Flow> decode( InetSocketAddress exporter, ByteBuffer data )
		{
			int version = data.getInt( 0 );
			// Any version but 5 throws, and the caller counts the packet as an error.
			if( version != 5 )
			{
				throw new IllegalArgumentException( "Unsupported sFlow version " + version );
			}
			// адрес агента IPv4 или IPv6, затем sub agent id, sequence, uptime
			int pos = (data.getInt( 4 ) == 2 ? 24 : 12) + 12;
			// The agent address takes 16 bytes when its type at offset 4 is 2 and 4 bytes
			// otherwise. Adding the 8 bytes of version and address type and the 12 bytes of sub
			// agent id, sequence and uptime puts the sample count at offset 36 or 24.
			int samples = data.getInt( pos );
			pos += 4;
			// All flows of the packet are stamped with the decoding time, not a time taken from
			// the packet.
			long now = System.currentTimeMillis();
			List<Flow> result = new ArrayList<Flow>();
			// Samples are read while both the count and the buffer allow, so a count larger than
			// the packet holds just stops at the end.
			for( int s = 0; s < samples && pos + 8 <= data.limit(); s++ )
			{
				int format = data.getInt( pos );
				// Each sample starts with a format and a length, and end is where the next one
				// starts. Formats other than 1 (flow sample) and 3 (expanded flow sample) are
				// skipped by their length.
				int end = pos + 8 + data.getInt( pos + 4 );
				if( format == 1 || format == 3 )
				{
					// The sample end is clipped to the buffer limit so records are never read past
					// the datagram.
					readFlowSample( data, pos + 8, Math.min( end, data.limit() ), format == 3, now, result );
				}
				pos = end;
			}
			return result;
		}

		private void readFlowSample( ByteBuffer data, int pos, int end, boolean expanded, long now, List<Flow> result )
		{
			long rate;
			int input, output, records;
			if( expanded )
			{
				// The expanded form has separate words for source type and index and a format word
				// before each interface, so its fields sit further in. The compact form packs the
				// format into the top two bits of its interface words, which are masked off below.
				rate = data.getInt( pos + 12 ) & UINT;
				input = data.getInt( pos + 28 );
				output = data.getInt( pos + 36 );
				records = data.getInt( pos + 40 );
				pos += 44;
			}
			else
			{
				rate = data.getInt( pos + 8 ) & UINT;
				input = data.getInt( pos + 20 ) & 0x3FFFFFFF;
				output = data.getInt( pos + 24 ) & 0x3FFFFFFF;
				records = data.getInt( pos + 28 );
				pos += 32;
			}
			// Flow records are walked by their length. Only format 1, a raw packet header that
			// fits inside the sample, becomes a flow; other records are stepped over.
			for( int r = 0; r < records && pos + 8 <= end; r++ )
			{
				int format = data.getInt( pos );
				int length = data.getInt( pos + 4 );
				pos += 8;
				// raw packet header
				if( format == 1 && pos + length <= end )
				{
					Flow flow = readHeader( data, pos, pos + length );
					if( flow != null )
					{
						// Each sampled packet stands for rate packets, so its IP length is scaled
						// by the rate and packets is set to the rate. For example, rate 512 and an
						// IP length of 1500 give octets 768000 and packets 512.
						flow.milliseconds = now;
						flow.inputInterface = input;
						flow.outputInterface = output;
						flow.octets *= rate;
						flow.packets = rate;
						result.add( flow );
					}
				}
				pos += length;
			}
		}

		private Flow readHeader( ByteBuffer data, int pos, int end )
		{
			int protocol = data.getInt( pos );
			int ip = pos + 16;
			// The captured header length at offset 12 clips end, so bytes past the capture are
			// never read; the header bytes start at offset 16.
			end = Math.min( end, ip + data.getInt( pos + 12 ) );
			// ethernet, с меткой VLAN или без
			if( protocol == 1 )
			{
				// Ethernet needs its 14-byte header. The EtherType at offset 12 is followed past
				// one 0x8100 tag, and only 0x0800 goes on.
				if( ip + 14 > end )
				{
					return null;
				}
				int type = data.getShort( ip + 12 ) & 0xFFFF;
				ip += 14;
				if( type == 0x8100 && ip + 4 <= end )
				{
					type = data.getShort( ip + 2 ) & 0xFFFF;
					ip += 4;
				}
				if( type != 0x0800 )
				{
					return null;
				}
			}
			else if( protocol != 11 )
			{
				// Besides Ethernet only protocol 11 is accepted, and its header is read as IPv4
				// from the first byte.
				return null;
			}
			// A full 20-byte header with version nibble 4 is required; anything else gives no
			// flow.
			if( ip + 20 > end || (data.get( ip ) & 0xF0) != 0x40 )
			{
				return null;
			}
			Flow flow = new Flow();
			flow.diffServ = (data.get( ip + 1 ) & 0xFF) >> 2;
			// Octets start as the total length of the sampled packet and are scaled by the
			// sampling rate in readFlowSample.
			flow.octets = data.getShort( ip + 2 ) & 0xFFFF;
			flow.protocol = data.get( ip + 9 ) & 0xFF;
			flow.srcAddress = data.getInt( ip + 12 ) & UINT;
			flow.dstAddress = data.getInt( ip + 16 ) & UINT;
			// The transport header starts after IHL 32-bit words, e.g. IHL 5 gives 20 bytes. Ports
			// are read only for protocols 6 and 17, and only when captured; otherwise they keep
			// their defaults.
			int l4 = ip + (data.get( ip ) & 0x0F) * 4;
			if( (flow.protocol == 6 || flow.protocol == 17) && l4 + 4 <= end )
			{
				flow.srcPort = data.getShort( l4 ) & 0xFFFF;
				flow.dstPort = data.getShort( l4 + 2 ) & 0xFFFF;
			}
			return flow;
		}
	}
}
