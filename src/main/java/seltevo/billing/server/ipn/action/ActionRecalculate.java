/*
 * Queues a recalculation task for the module instead of running it inline. It reads the date,
 * mail, cids and comment parameters and requires a non-negative mid and a non-null date. When date
 * checking is enabled, a date inside a closed period is refused. Otherwise an IPNRecalculator
 * built from these values is handed to RunTaskDataManager.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.IPNRecalculator;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;
import java.util.Calendar;

public class ActionRecalculate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        final Calendar date = TimeUtils.convertDateToCalendar( getDateParameter( "date" ) );
        final String email = getParameter( "mail" );
        final String cids = getParameter( "cids" );
        final String comment = getParameter( "comment" );

        // A mid of 0 passes this check, and a null date falls to the error branch, whose message
        // shows both values.
        if( mid >= 0 && date != null )
        {
            // The closed-period check runs only when date checking is enabled for this action
            // name.
            if( isDateCheckingEnabled( "ActionRecalculate" ) && !checkDatesByClosedDate( null, date.getTime() ) )
            {
                throw new BGException( "Запрещено переначисление в закрытом периоде" );
            }

            RunTaskDataManager runTaskDM = new RunTaskDataManager( con );

            IPNRecalculator task = new IPNRecalculator( this.mid, date, email, cids, comment );

            runTaskDM.addTask( task );
        }
        else
        {
            throw new BGException( "Ошибка параметров mid=" + mid + "; date=" + date );
        }
    }
}
