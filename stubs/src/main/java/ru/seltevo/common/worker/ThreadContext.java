// Stand-in for the billing host's ThreadContext: the context object a worker thread runs with.
package ru.seltevo.common.worker;

public class ThreadContext
{
	private static final ThreadLocal<ThreadContext> current = new ThreadLocal<ThreadContext>();

	public static ThreadContext get()
	{
		return current.get();
	}

	public static void set( ThreadContext context )
	{
		current.set( context );
	}
}
