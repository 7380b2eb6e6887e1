// Stand-in for the billing host's Service (a service of a module, table service): only the members the ipn module calls.
package seltevo.billing.server.service.bean;

public class Service
{
	private int id;
	private String title;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}
}
