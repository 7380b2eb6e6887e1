// Stand-in for the billing host's AlarmSender: alarms go to the log (logger "alarm"), checks registered as
// alarm tasks run once a minute.
package seltevo.billing.server.admin.errorlog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import ru.seltevo.bgbilling.server.util.Setup;

public class AlarmSender
{
	private static final Logger logger = Logger.getLogger( "alarm" );
	private static final Map<String, Long> lastSend = new HashMap<String, Long>();
	private static Timer timer;
	private static String appName = "";

	public static synchronized void initSender( Setup setup )
	{
		appName = setup.get( "app.name", "" );
	}

	public static synchronized void registerAlarmTask( final Runnable task )
	{
		if( timer == null )
		{
			timer = new Timer( "alarm", true );
		}
		timer.schedule( new TimerTask()
		{
			@Override
			public void run()
			{
				task.run();
			}
		}, 60000, 60000 );
	}

	/** true (and the time noted) when no alarm with this key was sent in the last interval ms */
	public static synchronized boolean needAlarmSend( String key, long time, long interval )
	{
		Long last = lastSend.get( key );
		if( last != null && time - last < interval )
		{
			return false;
		}
		lastSend.put( key, time );
		return true;
	}

	public static void sendAlarm( AlarmErrorMessage message, long time )
	{
		logger.error( appName + " " + message );
	}
}
