// Stand-in for the billing host's DatagramChannelListener: a thread receiving UDP datagrams on a port and
// handing each one, copied, to a worker pool as createProcessingRunnable's task.
package seltevo.billing.server.ext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerThreadFactory;

public abstract class DatagramChannelListener<S>
	extends Thread
{
	protected final int port;
	protected final int threadCount;
	protected final boolean multiThread;
	protected final Logger log;
	protected final int byteBufferCapacity;
	protected final ThreadContext workerContext;
	protected final S setup;
	protected DatagramChannel channel;
	protected ThreadPoolExecutor pool;

	public DatagramChannelListener( int port, int threadCount, boolean multiThread, Logger log, int byteBufferCapacity,
									ThreadContext workerContext, S setup )
	{
		super( "udp-" + port );
		this.port = port;
		this.threadCount = threadCount;
		this.multiThread = multiThread;
		this.log = log;
		this.byteBufferCapacity = byteBufferCapacity;
		this.workerContext = workerContext;
		this.setup = setup;
		try
		{
			channel = DatagramChannel.open();
		}
		catch( IOException e )
		{
			throw new IllegalStateException( e );
		}
	}

	public void init()
	{
		try
		{
			channel.bind( new InetSocketAddress( port ) );
		}
		catch( IOException e )
		{
			throw new IllegalStateException( "Can't bind port " + port + ": " + e.getMessage(), e );
		}
		pool = newThreadPoolExecutor( multiThread );
	}

	protected ThreadPoolExecutor newThreadPoolExecutor( boolean multiThread )
	{
		int threads = multiThread ? threadCount : 1;
		return new ThreadPoolExecutor( threads, threads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
			new WorkerThreadFactory( getName(), null, workerContext ) );
	}

	public abstract Runnable createProcessingRunnable( SocketAddress client, ByteBuffer data );

	@Override
	public void run()
	{
		ByteBuffer buffer = ByteBuffer.allocateDirect( byteBufferCapacity );
		while( channel.isOpen() )
		{
			try
			{
				buffer.clear();
				SocketAddress client = channel.receive( buffer );
				buffer.flip();
				ByteBuffer data = ByteBuffer.allocate( buffer.remaining() );
				data.put( buffer ).flip();
				pool.execute( createProcessingRunnable( client, data ) );
			}
			catch( Exception e )
			{
				log.error( "Port " + port + ": " + e.getMessage(), e );
			}
		}
	}
}
