// Stand-in for the billing kernel's newer scheduler task base; it works as the older one.
package ru.seltevo.bgbilling.kernel.task.server;

public abstract class TaskBase
    extends seltevo.billing.server.task.TaskBase
{
}
