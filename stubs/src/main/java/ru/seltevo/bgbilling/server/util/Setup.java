// Stand-in for the billing host's server Setup (the server's settings bundle): only the members the ipn module calls.
package ru.seltevo.bgbilling.server.util;

public class Setup
	extends DefaultServerSetup
{
	private static volatile Setup setup;

	/** reads <bundle>.properties (key=value, UTF-8) from the working directory, else from the classpath */
	public Setup( String bundle )
	{
		super( bundle );
	}

	public static Setup getSetup()
	{
		return setup;
	}

	public static void setSetup( Setup value )
	{
		setup = value;
	}
}
