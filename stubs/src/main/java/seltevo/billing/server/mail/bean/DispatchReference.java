// Stand-in for the billing host's dispatch kind: a module's subscription type and the class that sends it.
package seltevo.billing.server.mail.bean;

public class DispatchReference
{
	private int id;
	private String title;
	private String module;
	private int moduleID;
	private String className;

	public DispatchReference( int id, String title, String module, int moduleID, String className )
	{
		this.id = id;
		this.title = title;
		this.module = module;
		this.moduleID = moduleID;
		this.className = className;
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public String getModule()
	{
		return module;
	}

	public int getModuleID()
	{
		return moduleID;
	}

	public String getClassName()
	{
		return className;
	}
}
