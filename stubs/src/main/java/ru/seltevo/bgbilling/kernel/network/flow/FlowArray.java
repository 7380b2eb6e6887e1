// Stand-in for the billing host's FlowArray: a chunk of records, only the first size are valid.
package ru.seltevo.bgbilling.kernel.network.flow;

public class FlowArray<T>
{
	public final T[] array;
	public int size;

	public FlowArray( T[] array )
	{
		this.array = array;
		this.size = array.length;
	}
}
