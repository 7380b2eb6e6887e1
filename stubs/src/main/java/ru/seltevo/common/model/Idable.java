// Stand-in for the billing host's Idable (an object with an integer id): only the members the ipn module calls.
package ru.seltevo.common.model;

public interface Idable
{
	public int getId();
}
