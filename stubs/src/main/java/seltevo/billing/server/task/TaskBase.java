// Stand-in for the billing kernel's scheduler task base: the task config (key=value lines) is
// read by initTask, which asks the task's own initTask whether it may run; startTask then runs it.
package seltevo.billing.server.task;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.server.util.Setup;

public abstract class TaskBase
{
    protected Setup setup;
    protected DefaultSetup taskSetup;
    protected Logger log = Logger.getLogger( getClass() );
    protected int taskId;
    protected String defaultDescription = "";
    private Calendar executingTime;
    private boolean ready;

    public void setExecutingTime( Calendar time )
    {
        executingTime = time;
    }

    public Calendar getOperatingTime()
    {
        return executingTime != null ? executingTime : new GregorianCalendar();
    }

    public String getDescription()
    {
        return defaultDescription;
    }

    public void initTask( Setup setup, int taskId, String config )
    {
        this.setup = setup;
        this.taskId = taskId;
        this.taskSetup = new DefaultSetup( config, "\n" );
        if( taskId > 0 )
            defaultDescription = "Задача " + taskId + ". ";
        ready = initTask();
    }

    protected boolean initTask()
    {
        return true;
    }

    protected abstract void executeTask();

    public void startTask()
    {
        if( ready )
            executeTask();
        else
            log.error( "Task not started: " + getDescription() );
    }
}
