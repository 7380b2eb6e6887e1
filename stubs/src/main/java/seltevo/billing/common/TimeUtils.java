// Stand-in for the billing host's TimeUtils: only the members the ipn module calls.
package seltevo.billing.common;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeUtils
{
	public static final String[] monthNames = { "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль",
		"Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь" };
	public static final String[] weekDayName = { "Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс" };

	public static final String FORMAT_DATE = "dd.MM.yyyy";
	public static final String FORMAT_SQL_DATE = "yyyy-MM-dd";

	// conversions (all null-safe)

	public static Calendar convertDateToCalendar( Date date )
	{
		if( date == null )
		{
			return null;
		}
		Calendar result = new GregorianCalendar();
		result.setTime( date );
		return result;
	}

	public static Date convertCalendarToDate( Calendar calendar )
	{
		return calendar == null ? null : calendar.getTime();
	}

	public static java.sql.Date convertCalendarToSqlDate( Calendar calendar )
	{
		return calendar == null ? null : new java.sql.Date( calendar.getTimeInMillis() );
	}

	public static java.sql.Date convertDateToSqlDate( Date date )
	{
		return date == null ? null : new java.sql.Date( date.getTime() );
	}

	public static Timestamp convertCalendarToTimestamp( Calendar calendar )
	{
		return calendar == null ? null : new Timestamp( calendar.getTimeInMillis() );
	}

	public static Timestamp convertDateToTimestamp( Date date )
	{
		return date == null ? null : new Timestamp( date.getTime() );
	}

	public static Calendar convertTimestampToCalendar( Timestamp time )
	{
		return convertDateToCalendar( time );
	}

	/** "d.M.yyyy" to a date, null when it does not parse */
	public static Date convertStringToDate( String value )
	{
		return convertCalendarToDate( parseCalendar( value, FORMAT_DATE ) );
	}

	// formatting and parsing

	public static String format( Date date, String pattern )
	{
		return date == null ? "" : new SimpleDateFormat( pattern ).format( date );
	}

	public static String format( Calendar calendar, String pattern )
	{
		return format( convertCalendarToDate( calendar ), pattern );
	}

	public static String format( Date date, java.text.DateFormat format )
	{
		return date == null ? "" : format.format( date );
	}

	public static String formatDate( Date date )
	{
		return format( date, FORMAT_DATE );
	}

	public static String formatDate( Calendar calendar )
	{
		return format( calendar, FORMAT_DATE );
	}

	public static String formatSQLDate( Date date )
	{
		return format( date, FORMAT_SQL_DATE );
	}

	public static String formatSQLDate( Calendar calendar )
	{
		return format( calendar, FORMAT_SQL_DATE );
	}

	public static String formatPeriod( Date date1, Date date2 )
	{
		return formatDate( date1 ) + " - " + formatDate( date2 );
	}

	public static String formatPeriod( Calendar date1, Calendar date2 )
	{
		return formatPeriod( convertCalendarToDate( date1 ), convertCalendarToDate( date2 ) );
	}

	/** seconds as "[N д. ]HH:mm:ss" */
	public static String formatDeltaTime( long seconds )
	{
		long days = seconds / 86400;
		String time = String.format( "%02d:%02d:%02d", ( seconds % 86400 ) / 3600, ( seconds % 3600 ) / 60, seconds % 60 );
		return days > 0 ? days + " д. " + time : time;
	}

	public static Calendar parseCalendar( String value, String pattern )
	{
		if( value == null || value.trim().length() == 0 )
		{
			return null;
		}
		try
		{
			SimpleDateFormat format = new SimpleDateFormat( pattern );
			format.setLenient( false );
			return convertDateToCalendar( format.parse( value.trim() ) );
		}
		catch( ParseException e )
		{
			return null;
		}
	}

	// comparisons by day

	private static long day( Calendar calendar )
	{
		return calendar.get( Calendar.YEAR ) * 1000L + calendar.get( Calendar.DAY_OF_YEAR );
	}

	public static boolean dateBefore( Calendar date1, Calendar date2 )
	{
		return date1 != null && date2 != null && day( date1 ) < day( date2 );
	}

	public static boolean dateBefore( Date date1, Date date2 )
	{
		return dateBefore( convertDateToCalendar( date1 ), convertDateToCalendar( date2 ) );
	}

	public static boolean dateBeforeOrEq( Calendar date1, Calendar date2 )
	{
		return date1 != null && date2 != null && day( date1 ) <= day( date2 );
	}

	public static boolean dateBeforeOrEq( Date date1, Date date2 )
	{
		return dateBeforeOrEq( convertDateToCalendar( date1 ), convertDateToCalendar( date2 ) );
	}

	/** equal days; two nulls are equal */
	public static boolean dateEqual( Calendar date1, Calendar date2 )
	{
		if( date1 == null || date2 == null )
		{
			return date1 == date2;
		}
		return day( date1 ) == day( date2 );
	}

	public static boolean dateEqual( Date date1, Date date2 )
	{
		return dateEqual( convertDateToCalendar( date1 ), convertDateToCalendar( date2 ) );
	}

	/** date within [from, to]; a null bound is open */
	public static boolean dateInRange( Calendar date, Calendar from, Calendar to )
	{
		return date != null && ( from == null || day( from ) <= day( date ) ) && ( to == null || day( date ) <= day( to ) );
	}

	/** period [date1, date2] lies within [from, to]; a null bound is open */
	public static boolean periodInRange( Calendar date1, Calendar date2, Calendar from, Calendar to )
	{
		return ( from == null || ( date1 != null && day( from ) <= day( date1 ) ) )
			&& ( to == null || ( date2 != null && day( date2 ) <= day( to ) ) );
	}

	public static boolean periodInRange( Date date1, Date date2, Date from, Date to )
	{
		return periodInRange( convertDateToCalendar( date1 ), convertDateToCalendar( date2 ), convertDateToCalendar( from ), convertDateToCalendar( to ) );
	}

	/** periods [from1, to1] and [from2, to2] share a day; a null bound is open */
	public static boolean checkDateIntervalsIntersection( Date from1, Date to1, Date from2, Date to2 )
	{
		return ( to2 == null || from1 == null || dateBeforeOrEq( from1, to2 ) )
			&& ( to1 == null || from2 == null || dateBeforeOrEq( from2, to1 ) );
	}

	/** compares the two times down to the given field (Calendar.HOUR_OF_DAY, DAY_OF_MONTH, MONTH...) */
	public static int compare( Calendar time1, Calendar time2, int field )
	{
		return Long.compare( truncate( time1, field ).getTimeInMillis(), truncate( time2, field ).getTimeInMillis() );
	}

	private static Calendar truncate( Calendar time, int field )
	{
		Calendar result = (Calendar)time.clone();
		int[] fields = { Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };
		boolean clear = false;
		for( int f : fields )
		{
			if( clear )
			{
				result.set( f, f == Calendar.DAY_OF_MONTH ? 1 : 0 );
			}
			if( f == field )
			{
				clear = true;
			}
		}
		return result;
	}

	public static void clear_MIN_MIL_SEC( Calendar time )
	{
		time.set( Calendar.MINUTE, 0 );
		time.set( Calendar.SECOND, 0 );
		time.set( Calendar.MILLISECOND, 0 );
	}

	/** whole months from date1 to date2 */
	public static int monthsDelta( Calendar date1, Calendar date2 )
	{
		return ( date2.get( Calendar.YEAR ) - date1.get( Calendar.YEAR ) ) * 12 + date2.get( Calendar.MONTH ) - date1.get( Calendar.MONTH );
	}

	/** whole days from date1 to date2 */
	public static int daysDelta( Calendar date1, Calendar date2 )
	{
		return (int)( ( utcDay( date2 ) - utcDay( date1 ) ) );
	}

	private static long utcDay( Calendar date )
	{
		Calendar c = new GregorianCalendar( java.util.TimeZone.getTimeZone( "UTC" ) );
		c.clear();
		c.set( date.get( Calendar.YEAR ), date.get( Calendar.MONTH ), date.get( Calendar.DAY_OF_MONTH ) );
		return c.getTimeInMillis() / 86400000L;
	}

	/** whole hours from time1 to time2 */
	public static int hourDelta( Calendar time1, Calendar time2 )
	{
		return daysDelta( time1, time2 ) * 24 + time2.get( Calendar.HOUR_OF_DAY ) - time1.get( Calendar.HOUR_OF_DAY );
	}

	/** last day of the date's month */
	public static Date getEndMonth( Date date )
	{
		Calendar result = convertDateToCalendar( date );
		result.set( Calendar.DAY_OF_MONTH, result.getActualMaximum( Calendar.DAY_OF_MONTH ) );
		return result.getTime();
	}

	/**
	 * Checks the time against bit masks (0 means any): hours (bit h for hour 0..23), days of week
	 * (bit 0 Monday ... bit 6 Sunday), months (bit 0 January ...), days of month (bit 0 the 1st ...).
	 */
	public static boolean checkMasks( Calendar time, int hourMask, int dayOfWeekMask, int monthMask, int dayMask )
	{
		int dayOfWeek = ( time.get( Calendar.DAY_OF_WEEK ) + 5 ) % 7;
		return bit( hourMask, time.get( Calendar.HOUR_OF_DAY ) ) && bit( dayOfWeekMask, dayOfWeek )
			&& bit( monthMask, time.get( Calendar.MONTH ) ) && bit( dayMask, time.get( Calendar.DAY_OF_MONTH ) - 1 );
	}

	private static boolean bit( int mask, int n )
	{
		return mask == 0 || ( mask & ( 1 << n ) ) != 0;
	}
}
