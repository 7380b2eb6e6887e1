// Stand-in for the billing host's dispatch kind: the module a subscription type belongs to.
package seltevo.billing.server.mail.bean;

public class DispatchReference
{
	private String module;
	private int moduleID;

	public DispatchReference( String module, int moduleID )
	{
		this.module = module;
		this.moduleID = moduleID;
	}

	public String getModule()
	{
		return module;
	}

	public int getModuleID()
	{
		return moduleID;
	}
}
