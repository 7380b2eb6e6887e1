// Stand-in for the billing host's User (a billing user, table user): only the members the ipn module calls.
package seltevo.billing.server.admin.bean;

public class User
{
	private String login;
	private String name;

	public String getLogin()
	{
		return login;
	}

	public void setLogin( String login )
	{
		this.login = login;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}
}
