package ru.seltevo.bgbilling.modules.ipn.collector;

import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLog;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Контекст рабочих потоков слушателя flow: параметры порта, которые попадают в часовые логи,
 * открытые из этих потоков.
 */
public class FlowListenerWorkerContext
	extends ThreadContext
{
	private final Map<DataLog.Parameter<?>, Object> parameters;

	/**
	 * The map is stored as passed, without a copy, so later changes to it show through
	 * getParameters.
	 */
	public FlowListenerWorkerContext( Map<DataLog.Parameter<?>, Object> parameters )
	{
		this.parameters = parameters;
	}

	public Map<DataLog.Parameter<?>, Object> getParameters()
	{
		return parameters;
	}
}
