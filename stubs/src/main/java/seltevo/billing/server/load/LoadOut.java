// Stand-in for the billing kernel's record sink of a loader.
package seltevo.billing.server.load;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public abstract class LoadOut
{
    protected BaseLoader loader;
    protected DefaultServerSetup setup;

    public LoadOut( BaseLoader loader )
    {
        this.loader = loader;
        this.setup = loader.setup;
    }

    public void prepareInsert( Connection con )
    {
    }

    public abstract void addRecord( Object value );

    public void finishLoad()
    {
    }
}
