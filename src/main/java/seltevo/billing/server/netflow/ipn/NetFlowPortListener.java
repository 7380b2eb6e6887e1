/*
 * Listens on a UDP port for NetFlow datagrams and turns each one into a NetFlowRequestThread task,
 * which parses the packet and passes its flows to the shared FlowsLoader. Constructing the
 * listener configures and starts it: init() sets the socket receive buffer and runs the base class
 * setup, then the listener thread is started at maximum priority. Tasks run on a fixed-size pool
 * built by newThreadPoolExecutor, whose counters getStatus reports together with the buffer sizes.
 */
package seltevo.billing.server.netflow.ipn;

import seltevo.billing.server.ext.DatagramChannelListener;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

@Deprecated
public class NetFlowPortListener
    extends DatagramChannelListener<NetFlowSetup>
{
    private static Logger logger = Logger.getLogger( "collector" );

    private FlowsLoader flowLoader;

    /**
     * The thread count defaults to 20 and the per-datagram buffer capacity to 8 MiB (8 * 1024 *
     * 1024) unless the setup overrides them.
     */
    public NetFlowPortListener( NetFlowSetup setup, FlowsLoader flowLoader, int port)
    {
        super( port,
            setup.getInt( "netflow.thread.count", 20 ),
            true,
            logger,
            setup.getInt( "netflow.receive.buffer.capacity", 8 * 1024 * 1024 ),
            null,
            setup );

        this.flowLoader = flowLoader;

        // обязательно вызываем после конструктора
        init();

        setPriority( Thread.MAX_PRIORITY );
        // запускаем
        start();
    }

    @Override
    public void init()
    {
        try
        {
            // The socket receive buffer defaults to 3 MiB and is set before super.init() runs;
            // broadcast is switched off afterwards.
            channel.socket().setReceiveBufferSize(
                setup.getInt( "netflow.receive.socket.buffer.size", 3 * 1024 * 1024 ) );
            super.init();
            channel.socket().setBroadcast( false );
        }
        catch( Exception e )
        {
            // Any failure here aborts the constructor, which calls init().
            throw new IllegalStateException( "NetFlow listener init failed", e );
        }
    }

    /**
     * The pool has threadCount core and maximum threads and an unbounded queue; the multiThread
     * flag is not read here.
     */
    protected ThreadPoolExecutor newThreadPoolExecutor( boolean multiThread )
    {
        // если нет свободных потоков в пуле
        RejectedExecutionHandler rejectedExecutionHandler = new RejectedExecutionHandler()
        {
            // метод вызывается в потоке диспетчере
            @Override
            public void rejectedExecution( Runnable r, ThreadPoolExecutor executor )
            {
                // если пул не завершен
                if( !executor.isShutdown() )
                {
                    // ждем пока появится свободный поток
                    log.warn( "Wating for free Thread.." );
                    try
                    {
                        // The wait blocks the thread that called execute for 100 ms, after which
                        // the task is resubmitted; once the pool is shut down, a rejected task is
                        // dropped.
                        Thread.sleep( 100 );
                    }
                    catch( InterruptedException e )
                    {
                        e.printStackTrace();
                    }

                    // снова запускаем выполнение задачи
                    executor.execute( r );
                }
            }
        };

        return new ThreadPoolExecutor( threadCount, threadCount, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(), rejectedExecutionHandler );
    }

    /**
     * One task per datagram; the sender address goes along so the loader can tell which exporter
     * sent the packet.
     */
    public Runnable createProcessingRunnable( SocketAddress clientAddress, ByteBuffer data )
    {
        return new NetFlowRequestThread( flowLoader,
            (InetSocketAddress)clientAddress, data );
    }

    public String getStatus()
    {
        StringBuilder result = new StringBuilder();
        // Pool counters are left out while pool is null.
        if( pool != null )
        {
            result.append( "queue_size: " ).append( pool.getQueue().size() );
            result.append( "; threads_active: " ).append( pool.getActiveCount() );
            result.append( "; largest: " ).append( pool.getLargestPoolSize() );
            result.append( "; core: " ).append( pool.getCorePoolSize() );
            result.append( "; pool_size: " ).append( pool.getPoolSize() );
        }

        // Groups digits in threes with a space, so 3145728 prints as "3 145 728".
        DecimalFormat df = new DecimalFormat( "###,###,###,###" );
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator( ' ' );
        df.setDecimalFormatSymbols( dfs );

        if( result.length() > 0 )
            result.append( "; " );

        result.append( "recv_socket_buf_size: " );
        // A socket error leaves this label without a value, but the status is still returned.
        try
        {
            result.append( df.format( channel.socket().getReceiveBufferSize() ) );
        }
        catch( SocketException e )
        {
            e.printStackTrace();
        }
        result.append( "; recv_buf_size: " ).append( df.format( byteBufferCapacity ) );

        return result.toString();
    }
}
