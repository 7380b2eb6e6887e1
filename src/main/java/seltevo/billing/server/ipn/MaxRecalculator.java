/*
 * Runs the maximum-traffic recalculation for one module instance as a task and can mail a
 * completion report. Both getDescription and executeTask build a MaxCalculator configured with the
 * same time, "mid=" parameter and contract list.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.task.bean.RunTask;
import seltevo.billing.server.util.MailMsg;

import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * класс пересчета максимальных трафиков
 */
public class MaxRecalculator extends RunTask
{
    private int mid = -1;
    private Calendar dt;
    private String email;
    private String cids;

    public MaxRecalculator(int mid, Calendar dt, String email, String cids)
    {
        this.mid = mid;
        this.dt = dt;
        this.email = email;
        this.cids = cids;
    }

    public String getDescription()
    {
        MaxCalculator calculator = new MaxCalculator();
        calculator.setExecutingTime(dt);
        calculator.initTask(Setup.getSetup(), 0, "mid=" + mid);
        calculator.setCids(cids);

        return calculator.getDescription();
    }

    public void executeTask()
    {
        try
        {
            long start = System.currentTimeMillis();

            // Moves the stored Calendar to the 2nd of its month. This changes the object passed to
            // the constructor, so a later getDescription also sees the changed date.
            dt.set(Calendar.DAY_OF_MONTH, 2);

            MaxCalculator calculator = new MaxCalculator();
            calculator.setExecutingTime(dt);
            calculator.initTask(setup, 0, "mid=" + mid);
            calculator.setCids(cids);
            calculator.startTask();

            long end = System.currentTimeMillis();

            // The report gives the elapsed time in whole seconds. Any failure is only printed, so
            // no mail is sent and nothing is rethrown.
            if (email!=null)
            {
                StringBuffer report = new StringBuffer("Обсчет максимальных трафиков завершен\n");
                report.append("Время: ").append(TimeUtils.formatDeltaTime( (end - start) / 1000));

                MailMsg msg = new MailMsg(setup);
                msg.sendMessage(email, "Обсчет максимальных трафиков IPN завершен", report.toString());
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }
}
