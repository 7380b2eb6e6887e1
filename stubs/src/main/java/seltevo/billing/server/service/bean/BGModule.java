// Stand-in for the billing host's BGModule (an installed module, table module): only the members the ipn module calls.
package seltevo.billing.server.service.bean;

public class BGModule
{
	private int id;
	private String name;
	private String title;

	public BGModule( int id, String name, String title )
	{
		this.id = id;
		this.name = name;
		this.title = title;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getTitle()
	{
		return title;
	}
}
