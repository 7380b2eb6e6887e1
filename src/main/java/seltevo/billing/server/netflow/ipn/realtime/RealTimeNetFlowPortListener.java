/*
 * Listens for NetFlow datagrams on a UDP port and hands each one, wrapped in a
 * RealTimeNetFlowRequestThread, to a fixed-size worker pool. The constructor configures the
 * channel, raises the listener thread's priority and starts it, so construction alone begins
 * receiving. The pool size and buffer sizes come from the setup, with defaults.
 */
package seltevo.billing.server.netflow.ipn.realtime;

import seltevo.billing.server.ext.DatagramChannelListener;
import seltevo.billing.server.netflow.ipn.FlowsLoader;
import seltevo.billing.server.netflow.ipn.NetFlowSetup;
import seltevo.billing.server.netflow.ipn.SourceSelector;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 * creates threads to process netflow real time info
 *
 */
public class RealTimeNetFlowPortListener extends DatagramChannelListener<NetFlowSetup> {

    private static Logger logger = Logger.getLogger("collector");
    private SessionManager manager = null;
    private FlowsLoader flowLoader;

    public RealTimeNetFlowPortListener(NetFlowSetup setup, FlowsLoader flowLoader,
            int port, SourceSelector ss, SessionManager manager) {
        // Defaults are 20 worker threads and a listener buffer of 8*1024*1024 = 8388608 bytes.
        super(
                port, 
                setup.getInt("netflow.thread.count", 20), 
                true, 
                logger, 
                setup.getInt("netflow.receive.buffer.capacity", 8*1024*1024),
                null,
                setup);
        this.manager = manager;
        this.flowLoader = flowLoader;
        // init runs before start so the socket options are in place when the thread begins
        // reading.
        init();        
        setPriority(Thread.MAX_PRIORITY); // устанавливаем максимальный приоритет
        start();
    }

    /**
     * initialization
     */
    public void init() {
        try {
            // The OS receive buffer, default 3*1024*1024 = 3145728 bytes, is requested before the
            // base init runs; the OS may grant a different size.
            channel.socket().setReceiveBufferSize(setup.getInt("netflow.receive.socket.buffer.size", 3 * 1024 * 1024)); 
            super.init();
            channel.socket().setBroadcast(false);
        } catch (Exception e) {
            // Errors are only printed, so construction continues and the thread still starts.
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}    
     */
    public Runnable createProcessingRunnable(SocketAddress clientAddress, ByteBuffer data) {
        // Each datagram gets its own request object, returned as a Runnable for the base listener
        // to execute.
        return new RealTimeNetFlowRequestThread((InetSocketAddress) clientAddress,
                data, manager, flowLoader);
    }
    
    protected ThreadPoolExecutor newThreadPoolExecutor(boolean multiThread) {
        RejectedExecutionHandler rejectedExecutionHandler = new RejectedExecutionHandler() {
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                if (!executor.isShutdown()) {
                    log.warn("Wating for free Thread..");
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    executor.execute(r);
                }
            }
        };

        // Core and maximum size are both threadCount, with an unbounded queue, so surplus tasks
        // wait in the queue. The handler above sleeps 100 ms and resubmits a rejected task unless
        // the pool is shut down, in which case the task is dropped.
        return new ThreadPoolExecutor(
                threadCount,
                threadCount,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                rejectedExecutionHandler);
    }    
}
