// Stand-in for the billing host's ListItem (an id and a title for lists): only the members the ipn module calls.
package ru.seltevo.common.model;

public interface ListItem
	extends Idable
{
	public String getTitle();
}
