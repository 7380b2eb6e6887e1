// Stand-in for the billing host's BGMessageException (an error whose text is shown to the user): only the members the ipn module calls.
package ru.seltevo.bgbilling.common;

import seltevo.billing.common.BGException;

public class BGMessageException
	extends BGException
{
	public BGMessageException( String message )
	{
		super( message );
	}
}
