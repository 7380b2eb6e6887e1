// Stand-in for the billing kernel's one-off queued task: stored serialized in table run_task by
// RunTaskDataManager.addTask and run by the server's run-task thread.
package seltevo.billing.server.task.bean;

import java.io.Serializable;

import ru.seltevo.bgbilling.server.util.Setup;

public abstract class RunTask
    implements Serializable
{
    protected transient Setup setup;

    public abstract String getDescription();

    public abstract void executeTask();
}
