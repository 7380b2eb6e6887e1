package ru.seltevo.bgbilling.modules.ipn.server.bean.command;

import java.util.List;

/**
 * A loop block of a rule template (tag name such as LOOP): its replacement keys and, per
 * iteration, the values in key order.
 */
public class LoopPattern
{
	private String loopPatern;
	private List<String> replacements;
	/**
	 * Each inner list is one iteration, its values matched by index to replacements; the sizes are
	 * not checked here.
	 */
	private List<List<String>> objects;

	public String getLoopPatern()
	{
		return loopPatern;
	}

	public void setLoopPatern(String loopPatern)
	{
		this.loopPatern = loopPatern;
	}

	public List<String> getReplacements()
	{
		return replacements;
	}

	public void setReplacements(List<String> replacements)
	{
		this.replacements = replacements;
	}

	public List<List<String>> getObjects()
	{
		return objects;
	}

	public void setObjects(List<List<String>> objects)
	{
		this.objects = objects;
	}
}
