// Stand-in for the billing host's NestedContext (names the current thread's part in log lines, log4j NDC): only the members the ipn module calls.
package ru.seltevo.common.logging;

import org.apache.log4j.NDC;

public class NestedContext
{
	public static void push( String context )
	{
		NDC.push( context );
	}
}
