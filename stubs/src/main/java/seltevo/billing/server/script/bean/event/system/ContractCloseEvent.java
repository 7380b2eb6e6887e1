// Stand-in for the billing host's ContractCloseEvent: a contract is closed on a date.
package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.server.script.bean.event.Event;

import java.util.Date;

public class ContractCloseEvent
	extends Event
{
	private final Date date;

	public ContractCloseEvent( int contractId, Date date )
	{
		super( contractId );
		this.date = date;
	}

	public Date getDate()
	{
		return date;
	}
}
