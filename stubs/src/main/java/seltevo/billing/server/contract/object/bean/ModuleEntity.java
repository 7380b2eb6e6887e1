// Stand-in for the billing host's ModuleEntity (what a module binds to a contract object, for the object's card): only the members the ipn module calls.
package seltevo.billing.server.contract.object.bean;

public class ModuleEntity
{
	private String name;
	private String data;
	private String comment;
	private String period;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	public String getPeriod()
	{
		return period;
	}

	public void setPeriod( String period )
	{
		this.period = period;
	}
}
