// Stand-in for the billing host's IPHourlyDataLogger: hands each record to its source's entry for the record's
// hour (entries come from newEntry on the writing thread) and flushes the entries on its executor, every minute
// and on request.
package ru.seltevo.bgbilling.kernel.network.datalog.hourly;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import seltevo.billing.common.TimeUtils;

import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Idable;

public abstract class IPHourlyDataLogger
{
	private static final Logger logger = Logger.getLogger( IPHourlyDataLogger.class );

	private final ParameterMap setup;
	private final ScheduledExecutorService executor;
	/** "sourceId:hourMillis" -> entry */
	private final Map<String, IPHourlyDataLogEntry> entries = new HashMap<String, IPHourlyDataLogEntry>();
	private long records = 0;

	public IPHourlyDataLogger( ParameterMap setup, ScheduledExecutorService executor )
	{
		this.setup = setup;
		this.executor = executor;
		executor.scheduleWithFixedDelay( new Runnable()
		{
			public void run()
			{
				flushEntries( null );
			}
		}, 60, 60, TimeUnit.SECONDS );
	}

	protected abstract IPHourlyDataLogEntry newEntry( ParameterMap setup, Idable idable, Calendar hour )
		throws IOException;

	public void add( Idable source, Data data )
		throws IOException
	{
		Calendar hour = new GregorianCalendar();
		hour.setTimeInMillis( data.getMilliseconds() );
		TimeUtils.clear_MIN_MIL_SEC( hour );
		String key = source.getId() + ":" + hour.getTimeInMillis();
		// under the lock, so that a flush closing this hour can't drop the record
		synchronized( entries )
		{
			IPHourlyDataLogEntry entry = entries.get( key );
			if( entry == null )
			{
				entries.put( key, entry = newEntry( setup, source, hour ) );
			}
			entry.add( data );
			records++;
		}
	}

	/** writes the buffered records of the hours up to hourMillis (all hours for null) and closes those hours */
	public Future<Boolean> flush( final Long hourMillis )
	{
		return executor.submit( new Callable<Boolean>()
		{
			public Boolean call()
			{
				return flushEntries( hourMillis );
			}
		} );
	}

	private boolean flushEntries( Long hourMillis )
	{
		Calendar now = new GregorianCalendar();
		TimeUtils.clear_MIN_MIL_SEC( now );
		boolean result = true;
		synchronized( entries )
		{
			for( Iterator<IPHourlyDataLogEntry> it = entries.values().iterator(); it.hasNext(); )
			{
				IPHourlyDataLogEntry entry = it.next();
				if( hourMillis != null && entry.getHourInMillis() > hourMillis )
				{
					continue;
				}
				try
				{
					entry.flush();
				}
				catch( IOException e )
				{
					logger.error( "Flush " + entry + ": " + e.getMessage(), e );
					result = false;
				}
				if( hourMillis != null || entry.getHourInMillis() < now.getTimeInMillis() )
				{
					it.remove();
				}
			}
		}
		return result;
	}

	@Override
	public String toString()
	{
		synchronized( entries )
		{
			return "records: " + records + "; open hours: " + entries.size();
		}
	}
}
