// Stand-in for the billing host's BGDecimalFormat (a DecimalFormat with space grouping): only the members the ipn module calls.
package seltevo.billing.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class BGDecimalFormat
	extends DecimalFormat
{
	public BGDecimalFormat( String pattern )
	{
		super( pattern );
		DecimalFormatSymbols symbols = getDecimalFormatSymbols();
		symbols.setGroupingSeparator( ' ' );
		symbols.setDecimalSeparator( '.' );
		setDecimalFormatSymbols( symbols );
	}
}
