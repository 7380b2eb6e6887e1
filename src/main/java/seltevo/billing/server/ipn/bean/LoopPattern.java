/*
 * Deprecated bean that holds a pattern string, a replacement string and a string array, with only
 * getters and setters and no behaviour of its own.
 */
package seltevo.billing.server.ipn.bean;

@Deprecated
public class LoopPattern
{
	private String loopPatern;
	private String replace;
	private String[] objects;
	
	public LoopPattern()
	{
		
	}
	

	public String getLoopPatern()
	{
		return loopPatern;
	}

	public void setLoopPatern(String loopPatern)
	{
		this.loopPatern = loopPatern;
	}

	public String getReplace()
	{
		return replace;
	}

	public void setReplace(String replace)
	{
		this.replace = replace;
	}

	public String[] getObjects()
	{
		return objects;
	}

	public void setObjects(String[] objects)
	{
		this.objects = objects;
	}
}
