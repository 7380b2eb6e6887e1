// Stand-in for the billing host's IPDataLogUtils: hourly logs of a source for a list of hours, and the flows of
// such logs chosen by a FlowSelector, as FlowDetail chunks.
package ru.seltevo.bgbilling.kernel.network.datalog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.FlowSelector;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.inet.IpAddress;

public class IPDataLogUtils
{
	/** a flow chosen for a client, with its direction (see FlowSelector.Result) */
	public static class FlowDetail
		implements Data
	{
		public int direction;
		public IpAddress srcAddress;
		public IpAddress dstAddress;
		public int srcPort;
		public int dstPort;
		public int inputInterface;
		public int outputInterface;
		public int diffServ;
		public int protocol;
		public long octets;
		public long milliseconds;
		public long packets;

		private final Data data;

		FlowDetail( Data data, int direction )
		{
			this.data = data;
			this.direction = direction;
			srcAddress = address( data.getSrcAddress() );
			dstAddress = address( data.getDstAddress() );
			srcPort = data.getSrcPort();
			dstPort = data.getDstPort();
			inputInterface = data.getInputInterface();
			outputInterface = data.getOutputInterface();
			diffServ = data.getDiffServ();
			protocol = data.getProtocol();
			octets = data.getOctets();
			milliseconds = data.getMilliseconds();
			packets = data.getPackets();
		}

		private static IpAddress address( long ip )
		{
			return new IpAddress( new byte[] { (byte)(ip >> 24), (byte)(ip >> 16), (byte)(ip >> 8), (byte)ip } );
		}

		public long getMilliseconds()
		{
			return data.getMilliseconds();
		}

		public long getSrcAddress()
		{
			return data.getSrcAddress();
		}

		public long getDstAddress()
		{
			return data.getDstAddress();
		}

		public int getSrcPort()
		{
			return data.getSrcPort();
		}

		public int getDstPort()
		{
			return data.getDstPort();
		}

		public int getInputInterface()
		{
			return data.getInputInterface();
		}

		public int getOutputInterface()
		{
			return data.getOutputInterface();
		}

		public long getOctets()
		{
			return data.getOctets();
		}

		public long getPackets()
		{
			return data.getPackets();
		}

		public int getProtocol()
		{
			return data.getProtocol();
		}

		public int getDiffServ()
		{
			return data.getDiffServ();
		}
	}

	public static Iterable<IPHourlyDataLog> newIPHourlyDataLogIterable( final ParameterMap setup, final String dirKey,
																		 final int sourceId, final List<Calendar> hours )
	{
		return new Iterable<IPHourlyDataLog>()
		{
			public Iterator<IPHourlyDataLog> iterator()
			{
				final Iterator<Calendar> it = hours.iterator();
				return new Iterator<IPHourlyDataLog>()
				{
					public boolean hasNext()
					{
						return it.hasNext();
					}

					public IPHourlyDataLog next()
					{
						return new IPHourlyDataLog( setup, dirKey, sourceId, it.next() );
					}
				};
			}
		};
	}

	/** the selected flows in chunks of up to chunkSize, one chunk per chunk read from the logs */
	public static Iterable<FlowArray<FlowDetail>> newFlowDetailIterable( final Iterable<IPHourlyDataLog> logs,
																		  final FlowSelector selector, final int chunkSize )
	{
		return new Iterable<FlowArray<FlowDetail>>()
		{
			public Iterator<FlowArray<FlowDetail>> iterator()
			{
				final Iterator<IPHourlyDataLog> logIterator = logs.iterator();
				return new Iterator<FlowArray<FlowDetail>>()
				{
					private IPHourlyDataLog log;
					private FlowReader reader;
					private FlowArray<? extends Data> chunk;
					private int position;

					public boolean hasNext()
					{
						while( chunk == null || position >= chunk.size )
						{
							chunk = null;
							position = 0;
							while( reader == null )
							{
								if( log != null )
								{
									reader = log.nextReader( null, false );
								}
								if( reader == null )
								{
									if( !logIterator.hasNext() )
									{
										return false;
									}
									log = logIterator.next();
								}
							}
							chunk = reader.readChunk();
							if( chunk == null )
							{
								reader = null;
							}
						}
						return true;
					}

					public FlowArray<FlowDetail> next()
					{
						if( !hasNext() )
						{
							throw new NoSuchElementException();
						}
						List<FlowDetail> result = new ArrayList<FlowDetail>();
						long hour = log.getHourInMillis();
						for( ; position < chunk.size && result.size() < chunkSize; position++ )
						{
							Data data = chunk.array[position];
							FlowSelector.Result r = selector.test( hour, data );
							if( r.isClientRecord )
							{
								result.add( new FlowDetail( data, r.direction ) );
							}
						}
						return new FlowArray<FlowDetail>( result.toArray( new FlowDetail[result.size()] ) );
					}
				};
			}
		};
	}
}
