/*
 * Flow selector that also supplies the log hours to scan and a name for the detail file.
 */
package seltevo.billing.server.netflow.ipn.detail;

import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.network.flow.FlowSelector;

public interface RowSelector extends FlowSelector
{
    public List<Calendar> getLogHours();

    public String getFileName();
}
