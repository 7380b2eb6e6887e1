// Stand-in for the billing host's BGModule (an installed module, table module): only the members the ipn module calls.
package seltevo.billing.server.service.bean;

public class BGModule
{
	private String name;

	public BGModule( String name )
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
