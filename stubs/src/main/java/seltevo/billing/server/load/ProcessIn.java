// Stand-in for the billing kernel's record source of hour processing.
package seltevo.billing.server.load;

import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.load.bean.Source;

public abstract class ProcessIn
{
    protected Setup setup;
    protected Source source;
    protected Calendar hour;

    public ProcessIn( Setup setup, Source source, Calendar hour )
    {
        this.setup = setup;
        this.source = source;
        this.hour = hour;
    }

    public abstract Object getRecord();
}
