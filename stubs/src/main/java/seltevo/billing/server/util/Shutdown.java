// Stand-in for the billing host's Shutdown (actions run when the program exits): only the members the ipn module calls.
package seltevo.billing.server.util;

public class Shutdown
{
	public interface OnShutdown
	{
		public void onShutdown();
	}

	public static void addOnShutdown( final OnShutdown action )
	{
		Runtime.getRuntime().addShutdownHook( new Thread( "shutdown" )
		{
			@Override
			public void run()
			{
				action.onShutdown();
			}
		} );
	}
}
