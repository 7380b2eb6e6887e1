/*
 * Queues a max recalculation task for mid, starting at the given month. Before that it can refuse
 * a start date inside a closed period. The task receives the mail and cids parameters as given,
 * and this action only adds it through RunTaskDataManager.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.MaxRecalculator;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;
import java.util.Calendar;

public class ActionMaxRecalculate extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		Calendar startMonth = TimeUtils.convertDateToCalendar(getDateParameter("date"));
		String email = getParameter("mail");
		String cids = getParameter("cids");
		
		if(mid >= 0 && startMonth != null)
		{
		    // The closed-period check applies only when date checking is enabled under this
		    // action's key.
		    if( isDateCheckingEnabled( "ActionMaxRecalculate" ) && !checkDatesByClosedDate( null, startMonth.getTime() ))
            {
                throw new BGException( "Запрещено переначисление в закрытом периоде" );
            }

			new RunTaskDataManager(con).addTask(new MaxRecalculator(mid, startMonth, email, cids));
		}
		else
			throw new BGException("Ошибка параметров mid="+mid+"; date="+startMonth);
	}
}
