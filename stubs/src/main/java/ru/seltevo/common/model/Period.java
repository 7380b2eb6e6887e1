// Stand-in for the billing host's Period (a date interval, an open end is null): only the members the ipn module calls.
package ru.seltevo.common.model;

import java.util.Calendar;
import java.util.Date;

public class Period
{
	private Date fromDate;
	private Date toDate;

	public Period()
	{
	}

	public Period( Date fromDate, Date toDate )
	{
		this.fromDate = fromDate;
		this.toDate = toDate;
	}

	public Date getFromDate()
	{
		return fromDate;
	}

	public void setFromDate( Date fromDate )
	{
		this.fromDate = fromDate;
	}

	public Date getToDate()
	{
		return toDate;
	}

	/** the day after toDate (the first day outside the period), null when open */
	public Date getNextToDate()
	{
		if( toDate == null )
		{
			return null;
		}
		Calendar result = Calendar.getInstance();
		result.setTime( toDate );
		result.add( Calendar.DAY_OF_MONTH, 1 );
		return result.getTime();
	}
}
