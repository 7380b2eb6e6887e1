/*
 * Chooses which flows and hours go into an IPN traffic detail and names its output file. The
 * address range and interface set are read from the task once, when the selector is built. test
 * classifies each flow by its direction against the range, getLogHours lists the hourly logs to
 * scan, and getFileName builds the base file name.
 */
package seltevo.billing.server.netflow.ipn.detail;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.bean.DetailCreateTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowSelector;

public class IPNRowSelector implements RowSelector
{
    private DetailCreateTask task;
    
    /**
     * True when the task's interface set contains -1, which lets any interface match.
     */
    private boolean isAnyIface;
    private Set<Integer> ifaceSet;
    private long fromAddr;
    private long toAddr;
    
    public IPNRowSelector(DetailCreateTask task)
    {
        this.task = task;
        fromAddr = task.getIpnFromAddr();
        toAddr = task.getIpnToAddr();
        isAnyIface = task.getIpnIfaceSet().contains(-1);
        ifaceSet = task.getIpnIfaceSet();
    }
    
    /**
     * A flow is RESULT_OK_OUT when its source lies in the inclusive range and its input interface
     * is allowed. Otherwise it is RESULT_OK_IN when its destination lies in the range and its
     * output interface is allowed, and RESULT_ERROR when neither holds. The source check comes
     * first, so a flow whose ends are both in range counts as out. The hour argument is not used.
     */
    @Override
    public FlowSelector.Result test(long hour, Data flow)
    {
        int inputIface = flow.getInputInterface();
        int outputIface = flow.getOutputInterface();
        long srcAddress = flow.getSrcAddress();
        long dstAddress = flow.getDstAddress();
        
        if (!isAnyIface && !ifaceSet.contains(inputIface) || fromAddr > srcAddress || srcAddress > toAddr)
        {
            if (!isAnyIface && !ifaceSet.contains(outputIface) || fromAddr > dstAddress || dstAddress > toAddr)
            {
                return RESULT_ERROR;
            }
            else
            {
                return RESULT_OK_IN;
            }
        }
        else
        {
            return RESULT_OK_OUT;
        }
    }

    /**
     * For a month period, every hour is listed from the first hour of the start day through the
     * last hour of the end day, each as its own Calendar; a 3-day period gives 72 entries.
     * Otherwise the list holds only the task's single hour.
     */
    @Override
    public List<Calendar> getLogHours()
    {
        List<Calendar> result = new ArrayList<>();
        if (task.isMonthPeriod())
        {
            Calendar hour = (Calendar)task.getSessionStart().clone();
            Calendar sessionEnd = task.getSessionEnd();
            hour.set(Calendar.HOUR_OF_DAY, hour.getActualMinimum(Calendar.HOUR_OF_DAY));
            sessionEnd.set(Calendar.HOUR_OF_DAY, sessionEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
            while (TimeUtils.hourDelta(hour, sessionEnd) >= 0)
            {
                result.add(hour);
                hour = (Calendar) hour.clone();
                hour.add(Calendar.HOUR_OF_DAY, 1);
            }
        }
        else
        {
            result.add(task.getIpnHour());
        }
        return result;
    }
    
    /**
     * Produces "detail_" followed by the two ends of the range, each made by
     * IPUtils.convertLongIpToString and joined with "-".
     */
    @Override
    public String getFileName()
    {
        StringBuilder fileName = new StringBuilder();
        fileName.append("detail");
        fileName.append("_");
        fileName.append(IPUtils.convertLongIpToString(task.getIpnFromAddr()));
        fileName.append("-");
        fileName.append(IPUtils.convertLongIpToString(task.getIpnToAddr()));
        return fileName.toString();
    }
}
