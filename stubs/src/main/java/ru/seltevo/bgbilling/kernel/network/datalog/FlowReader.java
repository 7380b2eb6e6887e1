// Stand-in for the billing host's FlowReader: reads one part of a data log chunk by chunk, null at the end.
package ru.seltevo.bgbilling.kernel.network.datalog;

import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;

public interface FlowReader
{
	public FlowArray<? extends Data> readChunk();
}
