// Stand-in for the billing host's DatabaseCheckTask: an alarm task that checks the database answers.
package ru.seltevo.bgbilling.kernel.admin.server.errorlog;

import java.sql.Connection;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class DatabaseCheckTask
	implements Runnable
{
	public void run()
	{
		Connection con = null;
		try
		{
			con = Setup.getSetup().getDBConnectionFromPool();
			con.createStatement().executeQuery( "SELECT 1" ).close();
		}
		catch( Exception e )
		{
			String key = "database.check";
			long time = System.currentTimeMillis();
			if( AlarmSender.needAlarmSend( key, time, 300000 ) )
			{
				AlarmSender.sendAlarm( new AlarmErrorMessage( key, "Нет соединения с базой данных", String.valueOf( e ) ), time );
			}
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
