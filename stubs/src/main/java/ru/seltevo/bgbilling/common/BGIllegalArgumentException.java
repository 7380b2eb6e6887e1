// Stand-in for the billing host's BGIllegalArgumentException: only the members the ipn module calls.
package ru.seltevo.bgbilling.common;

import seltevo.billing.common.BGException;

public class BGIllegalArgumentException
	extends BGException
{
	public BGIllegalArgumentException()
	{
		super( "Неверный параметр" );
	}
}
