// Stand-in for the billing host's WorkerTask pools: fixed thread pools of WorkerThreadFactory threads.
package ru.seltevo.common.worker;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class WorkerTask
{
	public static ExecutorService newFixedThreadPool( String name, String logContext, ThreadContext context, int threads )
	{
		return Executors.newFixedThreadPool( threads, new WorkerThreadFactory( name, logContext, context ) );
	}

	/** a pool whose execute waits while its queue (queueSize tasks, or threads when 0) is full */
	public static ExecutorService newBlockingFixedThreadPool( String name, String logContext, ThreadContext context, int threads,
															  int queueSize )
	{
		RejectedExecutionHandler wait = new RejectedExecutionHandler()
		{
			public void rejectedExecution( Runnable r, ThreadPoolExecutor executor )
			{
				try
				{
					executor.getQueue().put( r );
				}
				catch( InterruptedException e )
				{
					Thread.currentThread().interrupt();
				}
			}
		};
		return new ThreadPoolExecutor( threads, threads, 0, TimeUnit.MILLISECONDS,
			new ArrayBlockingQueue<Runnable>( queueSize > 0 ? queueSize : threads ),
			new WorkerThreadFactory( name, logContext, context ), wait );
	}
}
