// Stand-in for the billing host's WorkerThreadFactory: named daemon threads that run with a log context name
// and a ThreadContext (either may be null).
package ru.seltevo.common.worker;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import ru.seltevo.common.logging.NestedContext;

public class WorkerThreadFactory
	implements ThreadFactory
{
	private final String name;
	private final String logContext;
	private final ThreadContext context;
	private final AtomicInteger count = new AtomicInteger();

	public WorkerThreadFactory( String name, String logContext, ThreadContext context )
	{
		this.name = name;
		this.logContext = logContext;
		this.context = context;
	}

	public Thread newThread( final Runnable r )
	{
		Thread thread = new Thread( new Runnable()
		{
			public void run()
			{
				if( logContext != null )
				{
					NestedContext.push( logContext );
				}
				ThreadContext.set( context );
				r.run();
			}
		}, name + "-" + count.incrementAndGet() );
		thread.setDaemon( true );
		return thread;
	}
}
