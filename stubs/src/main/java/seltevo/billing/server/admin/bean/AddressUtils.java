// Stand-in for the billing host's AddressUtils (formats an address as text): only the members the ipn module calls.
package seltevo.billing.server.admin.bean;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class AddressUtils
{
	public static final String DEFAULT_FORMAT = "${index}, ${city}, ${area}, ${quarter}, ${street}, д. ${house}${frac}, под. ${pod}, эт. ${floor}";

	/**
	 * The address by the template in setting <prefix>.format (DEFAULT_FORMAT if unset): ${name} is
	 * replaced by the part; a piece between commas whose parts are all empty is dropped.
	 */
	public static String getAddress( ParameterMap setup, AddressStruct address, String prefix )
	{
		String format = setup == null ? DEFAULT_FORMAT : setup.get( prefix + ".format", DEFAULT_FORMAT );
		String[][] parts = { { "index", address.getIndex() }, { "city", address.getCity() }, { "area", address.getArea() },
			{ "quarter", address.getQuarter() }, { "street", address.getStreet() }, { "house", address.getHouse() },
			{ "frac", address.getFrac() }, { "pod", address.getPod() }, { "floor", address.getFloor() } };
		StringBuilder result = new StringBuilder();
		for( String piece : format.split( "," ) )
		{
			String text = piece;
			boolean filled = false;
			for( String[] part : parts )
			{
				if( text.contains( "${" + part[0] + "}" ) )
				{
					filled |= Utils.notBlankString( part[1] );
					text = text.replace( "${" + part[0] + "}", Utils.maskNull( part[1] ) );
				}
			}
			if( filled && text.trim().length() > 0 )
			{
				if( result.length() > 0 )
				{
					result.append( ", " );
				}
				result.append( text.trim() );
			}
		}
		return result.toString();
	}
}
