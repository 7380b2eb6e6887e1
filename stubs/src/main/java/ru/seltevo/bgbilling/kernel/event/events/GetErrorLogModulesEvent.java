// Stand-in for the billing kernel's GetErrorLogModulesEvent: collects the modules shown in the error log.
package ru.seltevo.bgbilling.kernel.event.events;

import seltevo.billing.server.service.bean.BGModule;

import java.util.ArrayList;
import java.util.List;

public class GetErrorLogModulesEvent
{
	private final List<BGModule> modulesList = new ArrayList<BGModule>();

	public List<BGModule> getModulesList()
	{
		return modulesList;
	}
}
