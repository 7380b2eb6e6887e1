/*
 * Selects the flows that belong to one dial-up session for a detail task. A flow counts only when
 * its timestamp falls inside the session window and its addresses match the session IP or, when
 * the task has route nets, one of those nets. getLogHours lists the hourly logs to read, and
 * getFileName names the detail output by the session times.
 */
package seltevo.billing.server.netflow.ipn.detail;

import seltevo.billing.common.IpNet;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.bean.DetailCreateTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowSelector;
import ru.seltevo.common.ParameterMap;

public class DialUpRowSelector implements RowSelector
{
    private DetailCreateTask task;
    private long sessionStart;
    private long sessionEnd;
    private long sessionIp;
	private List<IpNet> routeNetList;
    
    public DialUpRowSelector(DetailCreateTask dialupTask,ParameterMap setup)
    {
        task=dialupTask;
        sessionStart=task.getSessionStart().getTimeInMillis();
        // The end is widened by "delay.stop" seconds, default 5 (5000 ms), to keep flows logged
        // shortly after the session closed.
        sessionEnd=task.getSessionEnd().getTimeInMillis()+1000*setup.getInt("delay.stop", 5);
        sessionIp=task.getDialupSessionIp();
        
        // A null or empty net list leaves routeNetList null, which test() treats as having no
        // route nets.
        if( task.getDialupNetList() != null && task.getDialupNetList().size() > 0 ) 
        {
        	routeNetList = task.getDialupNetList();
        }

    }

    public FlowSelector.Result test( long logHour, Data record )
    {
        long timestamp=record.getMilliseconds();
        if(timestamp<sessionStart || timestamp>sessionEnd)
        {
            return RESULT_ERROR;
        }
        
        long srcAddress=record.getSrcAddress();
        long dstAddress=record.getDstAddress();
        // The session IP is checked as source before destination, so a flow that has it as both
        // source and destination counts as outgoing.
        if(srcAddress == sessionIp)
        {
            return RESULT_OK_OUT;
        }
        else if(dstAddress == sessionIp)
        {
            return RESULT_OK_IN;
        }
        else if(null != routeNetList)
        {
        	IpNet net;
        	for( Iterator<IpNet> iter = routeNetList.iterator(); iter.hasNext(); )
        	{
        		net = iter.next();
        		if( (net.mask & srcAddress) == net.net )
        		{
        			return RESULT_OK_OUT;
        		}
        		else if( (net.mask & dstAddress) == net.net )
        		{
        			return RESULT_OK_IN;
        		}
        	}
        }
        else
        {
        	// Without route nets, an in-window flow that does not involve the session IP returns
        	// RESULT_ERROR_TIMESTAMPOUT rather than RESULT_ERROR.
        	return RESULT_ERROR_TIMESTAMPOUT;
        }
        
        
        return RESULT_ERROR;
    }
    
    public List<Calendar> getLogHours()
    {
        List<Calendar> result=new ArrayList<Calendar>();
        Calendar l_c=(Calendar)task.getSessionStart().clone();
        Calendar h_c=task.getSessionEnd();

        // Each stored hour is its own clone, so advancing l_c never changes earlier entries; the
        // hours follow the session's own end, without the delay.stop margin.
        while(TimeUtils.hourDelta(l_c,h_c)>=0)
        {
            result.add(l_c);
            l_c=(Calendar)l_c.clone();
            l_c.add(Calendar.HOUR_OF_DAY,1);
        }
        return result;
    }

    public String getFileName()
    {
        StringBuilder fileName=new StringBuilder();
        fileName.append("detail");
        fileName.append("_");
        fileName.append(TimeUtils.format(task.getSessionStart(),"dd.MM.yyyy_HH:mm:ss"));
        fileName.append("_");
        fileName.append(TimeUtils.format(task.getSessionEnd(),"dd.MM.yyyy_HH:mm:ss"));
        return fileName.toString();
    }
}
