// Stand-in for the billing host's ContractDeleteEvent: a contract (or only its module data) is deleted.
package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.server.script.bean.event.Event;

public class ContractDeleteEvent
	extends Event
{
	private final boolean onlyModuleDelete;

	public ContractDeleteEvent( int contractId, boolean onlyModuleDelete )
	{
		super( contractId );
		this.onlyModuleDelete = onlyModuleDelete;
	}

	public boolean isOnlyModuleDelete()
	{
		return onlyModuleDelete;
	}
}
