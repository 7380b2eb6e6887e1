// Stand-in for the billing host's admin action GetArea: the directory house of a street given as
// "house[/frac]" (or "12a"), as address@hid.
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionGetArea
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		Matcher m = Pattern.compile( "\\s*(\\d+)\\s*/?\\s*(.*?)\\s*" ).matcher( getParameter( "houseAndFrac", "" ) );
		if( !m.matches() )
		{
			throw new BGMessageException( "Неверный номер дома" );
		}
		try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM address_house WHERE streetid=? AND house=? AND frac=?" ) )
		{
			ps.setInt( 1, getIntParameter( "streetid", -1 ) );
			ps.setInt( 2, Integer.parseInt( m.group( 1 ) ) );
			ps.setString( 3, m.group( 2 ) );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				createElement( rootNode, "address" ).setAttribute( "hid", rs.getString( 1 ) );
			}
		}
	}
}
