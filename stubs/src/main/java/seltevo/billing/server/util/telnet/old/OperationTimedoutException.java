// Stand-in for the host's old telnet timeout: the device did not finish its reply in time.
package seltevo.billing.server.util.telnet.old;

public class OperationTimedoutException
    extends Exception
{
    public OperationTimedoutException( String message )
    {
        super( message );
    }
}
