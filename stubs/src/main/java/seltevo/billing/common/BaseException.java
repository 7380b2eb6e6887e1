// Stand-in for the billing host's BaseException: only the members the ipn module calls.
package seltevo.billing.common;

public class BaseException
	extends Exception
{
	public BaseException( String message )
	{
		super( message );
	}
}
