// Stand-in for the billing host's BGException: only the members the ipn module calls.
package seltevo.billing.common;

public class BGException
	extends Exception
{
	public BGException( String message )
	{
		super( message );
	}

	public BGException( String message, Throwable cause )
	{
		super( message, cause );
	}

	public BGException( Throwable cause )
	{
		super( cause );
	}
}
