// Stand-in for the billing host's Result (a list reply of a new-style action): only the members the ipn module calls.
package ru.seltevo.common.model;

import java.util.List;

public class Result<T>
{
	private final List<T> list;

	public Result( List<T> list )
	{
		this.list = list;
	}

	public List<T> getList()
	{
		return list;
	}
}
