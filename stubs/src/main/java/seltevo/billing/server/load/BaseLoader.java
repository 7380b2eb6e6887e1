// Stand-in for the billing kernel's data loader: one loader per source and hour pumps records
// from a LoadIn into its LoadOut.
package seltevo.billing.server.load;

import java.sql.Connection;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import seltevo.billing.server.load.bean.Source;

public abstract class BaseLoader
{
    protected DefaultServerSetup setup;
    protected Source source;
    protected Calendar hour;
    protected LoadOut loadOut;
    protected long recordCount;

    public void init( DefaultServerSetup setup, Source source, Calendar hour, int taskId )
    {
        this.setup = setup;
        this.source = source;
        this.hour = hour;
    }

    public Source getSource()
    {
        return source;
    }

    public Calendar getHour()
    {
        return hour;
    }

    public void setLoadOut( LoadOut loadOut )
    {
        this.loadOut = loadOut;
    }

    public abstract void doLoad( Connection con, LoadIn loadIn )
        throws Exception;

    public void finishLoad( Connection con, boolean error, int a, int b )
    {
        loadOut.finishLoad();
    }
}
