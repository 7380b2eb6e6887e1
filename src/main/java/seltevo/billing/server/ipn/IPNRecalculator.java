/*
 * Runs a one-off log recalculation for one module through LogCalculator and mails the elapsed time
 * when an address was given.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.task.bean.RunTask;
import seltevo.billing.server.util.MailMsg;

import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.Setup;

public class IPNRecalculator extends RunTask {

    private int mid = -1;
    private Calendar dt;
    private String email;
    private String cids;
    private String comment = null;

    public IPNRecalculator(int mid, Calendar dt, String email, String cids, String comment) {
        this.mid = mid;
        this.dt = dt;
        this.email = email;
        this.cids = cids;
        this.comment = comment;
    }

    /**
     * Builds a throwaway LogCalculator with the same settings as executeTask only to return its
     * description; as a side effect, dt is moved to day 2.
     */
    public String getDescription()
    {
        LogCalculator calculator = new LogCalculator();
        dt.set(Calendar.DAY_OF_MONTH, 2);
        calculator.setExecutingTime(dt);
        calculator.setCids(cids);
        calculator.initTask(Setup.getSetup(), 0, "mid="+mid+"\ntariff_detail=1"+"\n"+"comment="+comment);
        return calculator.getDescription();
    }

    public void executeTask() {
        try {
            long start = System.currentTimeMillis();
            // Pins dt to day 2 of its month, so the 17th becomes the 2nd; the Calendar passed to
            // the constructor is changed in place.
            dt.set(Calendar.DAY_OF_MONTH, 2);

            {
                LogCalculator calculator = new LogCalculator();
                calculator.setExecutingTime(dt);
                calculator.setCids(cids);
                // The config text is three lines, mid, tariff_detail=1 and comment; for example,
                // mid 5 and comment x give mid=5, tariff_detail=1 and comment=x.
                calculator.initTask(setup, 0, "mid="+mid+"\ntariff_detail=1"+"\n"+"comment="+comment);
                calculator.startTask();
            }

           long end = System.currentTimeMillis();
           if (email != null) {
                // Формирую тело письма
                StringBuffer report = new StringBuffer("Обсчет логов завершен\n");
                report.append("Время: ");
                // Elapsed milliseconds are cut to whole seconds by integer division, so 1999 ms
                // gives 1.
                report.append(TimeUtils.formatDeltaTime((end - start ) / 1000));

                MailMsg msg = new MailMsg(setup);
                msg.sendMessage(email, "Обсчет IPN завершен",
                        report.toString());

            }
        } catch (Exception ex) {
            // Failures, including a failing mail, are only printed and do not reach the task
            // runner.
            ex.printStackTrace();
        }
    }
}
