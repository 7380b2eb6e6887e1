// Stand-in for the billing kernel's record source of a loader.
package seltevo.billing.server.load;

public abstract class LoadIn
{
    protected BaseLoader loader;

    public LoadIn( BaseLoader loader )
    {
        this.loader = loader;
    }

    public abstract Object getRecord();
}
