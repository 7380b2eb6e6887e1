// Stand-in for the billing host's MonthForRecalc (the months a change touches, for recalculation): only the members the ipn module calls.
package seltevo.billing.server.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeSet;

public class MonthForRecalc
{
	private final TreeSet<Long> months = new TreeSet<Long>();

	/** adds every month of [date1, date2]; an open end is the current month */
	public void addPeriod( Calendar date1, Calendar date2 )
	{
		Calendar now = new GregorianCalendar();
		Calendar month = monthStart( date1 == null ? now : date1 );
		Calendar last = monthStart( date2 == null ? now : date2 );
		while( !month.after( last ) )
		{
			months.add( month.getTimeInMillis() );
			month.add( Calendar.MONTH, 1 );
		}
	}

	private static Calendar monthStart( Calendar date )
	{
		return new GregorianCalendar( date.get( Calendar.YEAR ), date.get( Calendar.MONTH ), 1 );
	}

	/** the first days of the months, in order */
	public Iterable<Calendar> getMonths()
	{
		List<Calendar> result = new ArrayList<Calendar>();
		for( long time : months )
		{
			Calendar month = new GregorianCalendar();
			month.setTimeInMillis( time );
			result.add( month );
		}
		return result;
	}
}
