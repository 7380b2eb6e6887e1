// Stand-in for the billing host's ContractCreateEvent: a contract is created from a pattern whose data is an XML document.
package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.server.script.bean.event.Event;

import java.util.Date;

import org.w3c.dom.Document;

public class ContractCreateEvent
	extends Event
{
	public static class Pattern
	{
		private final Document data;

		public Pattern( Document data )
		{
			this.data = data;
		}

		public Document getData()
		{
			return data;
		}
	}

	private final Date dateFrom;
	private final Pattern pattern;

	public ContractCreateEvent( int contractId, Date dateFrom, Document patternData )
	{
		super( contractId );
		this.dateFrom = dateFrom;
		this.pattern = new Pattern( patternData );
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public Pattern getPattern()
	{
		return pattern;
	}
}
