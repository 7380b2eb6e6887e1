// Stand-in for the billing host's ContractWrapEvent: a contract is re-issued as another contract.
package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.server.script.bean.event.Event;

import java.util.Date;
import java.util.Map;

public class ContractWrapEvent
	extends Event
{
	private final int toContractId;
	private final Date dateClose;
	private final Date dateOpen;
	private final Map<Integer, Integer> objectMap;

	public ContractWrapEvent( int contractId, int toContractId, Date dateClose, Date dateOpen, Map<Integer, Integer> objectMap )
	{
		super( contractId );
		this.toContractId = toContractId;
		this.dateClose = dateClose;
		this.dateOpen = dateOpen;
		this.objectMap = objectMap;
	}

	public int getToContractId()
	{
		return toContractId;
	}

	public Date getDateClose()
	{
		return dateClose;
	}

	public Date getDateOpen()
	{
		return dateOpen;
	}

	public Map<Integer, Integer> getObjectMap()
	{
		return objectMap;
	}
}
