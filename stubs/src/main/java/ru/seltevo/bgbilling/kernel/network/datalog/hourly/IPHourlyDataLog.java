// Stand-in for the billing host's IPHourlyDataLog: one source's flows of one hour, read back part by part.
// File <log.dir>/<sourceId>/yyyy/MM/dd/HH: blocks of [int n][n records of RECORD_SIZE bytes], a block with
// a negative n holds -n bytes of text about the writer (source type, listener parameters, source config).
package ru.seltevo.bgbilling.kernel.network.datalog.hourly;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.netflow.packet.Flow;

import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.common.ParameterMap;

public class IPHourlyDataLog
{
	static final int RECORD_SIZE = 46;
	private static final int CHUNK_SIZE = 1000;

	private final File file;
	private final Calendar hour;
	private RandomAccessFile blocks;
	private long position = 0;
	private boolean done = false;

	public IPHourlyDataLog( ParameterMap setup, int sourceId, Calendar hour )
	{
		this( setup, "log.dir", sourceId, hour );
	}

	public IPHourlyDataLog( ParameterMap setup, String dirKey, int sourceId, Calendar hour )
	{
		this.hour = (Calendar)hour.clone();
		TimeUtils.clear_MIN_MIL_SEC( this.hour );
		this.file = getFile( setup.get( dirKey, "." ), sourceId, this.hour );
	}

	static File getFile( String dir, int sourceId, Calendar hour )
	{
		return new File( dir, sourceId + TimeUtils.format( hour, "/yyyy/MM/dd/HH" ) );
	}

	public boolean exists()
	{
		return file.exists();
	}

	public long length()
	{
		return file.length();
	}

	public long lastModified()
	{
		return file.lastModified();
	}

	public long getHourInMillis()
	{
		return hour.getTimeInMillis();
	}

	/** the next block of the log, null when all are handed out; the arguments are not used here */
	public synchronized FlowReader nextReader( Object reuse, boolean parallel )
	{
		try
		{
			if( done || !file.exists() )
			{
				return null;
			}
			if( blocks == null )
			{
				blocks = new RandomAccessFile( file, "r" );
			}
			long length = blocks.length();
			while( position + 4 <= length )
			{
				blocks.seek( position );
				int n = blocks.readInt();
				long start = position + 4;
				if( n < 0 )
				{
					position = start - n;
					continue;
				}
				if( start + (long)n * RECORD_SIZE > length )
				{
					break;
				}
				position = start + (long)n * RECORD_SIZE;
				return new BlockReader( start, n );
			}
			blocks.close();
			done = true;
			return null;
		}
		catch( IOException e )
		{
			throw new IllegalStateException( "Can't read " + file, e );
		}
	}

	static void put( ByteBuffer buf, Data f )
	{
		buf.putLong( f.getMilliseconds() ).putInt( (int)f.getSrcAddress() ).putInt( (int)f.getDstAddress() );
		buf.putShort( (short)f.getSrcPort() ).putShort( (short)f.getDstPort() );
		buf.putInt( f.getInputInterface() ).putInt( f.getOutputInterface() );
		buf.putLong( f.getOctets() ).putLong( f.getPackets() );
		buf.put( (byte)f.getProtocol() ).put( (byte)f.getDiffServ() );
	}

	private static Flow get( ByteBuffer buf )
	{
		Flow f = new Flow();
		f.milliseconds = buf.getLong();
		f.srcAddress = buf.getInt() & 0xFFFFFFFFL;
		f.dstAddress = buf.getInt() & 0xFFFFFFFFL;
		f.srcPort = buf.getShort() & 0xFFFF;
		f.dstPort = buf.getShort() & 0xFFFF;
		f.inputInterface = buf.getInt();
		f.outputInterface = buf.getInt();
		f.octets = buf.getLong();
		f.packets = buf.getLong();
		f.protocol = buf.get() & 0xFF;
		f.diffServ = buf.get() & 0xFF;
		return f;
	}

	private class BlockReader
		implements FlowReader
	{
		private long offset;
		private int left;
		private FileChannel channel;

		BlockReader( long offset, int count )
		{
			this.offset = offset;
			this.left = count;
		}

		public FlowArray<Flow> readChunk()
		{
			try
			{
				if( left == 0 )
				{
					if( channel != null )
					{
						channel.close();
					}
					return null;
				}
				if( channel == null )
				{
					channel = new RandomAccessFile( file, "r" ).getChannel();
				}
				int n = Math.min( left, CHUNK_SIZE );
				ByteBuffer buf = ByteBuffer.allocate( n * RECORD_SIZE );
				while( buf.hasRemaining() && channel.read( buf, offset + buf.position() ) > 0 )
				{
				}
				buf.flip();
				Flow[] flows = new Flow[n];
				for( int i = 0; i < n; i++ )
				{
					flows[i] = get( buf );
				}
				offset += n * RECORD_SIZE;
				left -= n;
				return new FlowArray<Flow>( flows );
			}
			catch( IOException e )
			{
				throw new IllegalStateException( "Can't read " + file, e );
			}
		}
	}
}
