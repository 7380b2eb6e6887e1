// Stand-in for the billing host's CommonDispatchUtils: the days-of-week text of a subscription's parameters.
package seltevo.billing.common;

import java.util.Map;

import ru.seltevo.common.Utils;

public class CommonDispatchUtils
{
	public static String getParametDW( Map<String, String> params )
	{
		return new MaskUtils( 1, 7 ).longToString( Utils.parseLong( params.get( "dw" ), 0 ) );
	}
}
