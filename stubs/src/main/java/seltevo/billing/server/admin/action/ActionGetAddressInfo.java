// Stand-in for the billing host's admin action GetAddressInfo: the address directory's cities (after
// "----" with id 0) and streets (with their cityId) for the client's address fields.
package seltevo.billing.server.admin.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

public class ActionGetAddressInfo
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		Element cities = createElement( rootNode, "cities" );
		addListItem( cities, 0, "----" );
		Element streets = createElement( rootNode, "streets" );
		try( Statement st = con.createStatement() )
		{
			ResultSet rs = st.executeQuery( "SELECT id, title FROM address_city ORDER BY title" );
			while( rs.next() )
			{
				addListItem( cities, rs.getInt( 1 ), rs.getString( 2 ) );
			}
			rs = st.executeQuery( "SELECT id, title, cityid FROM address_street ORDER BY title" );
			while( rs.next() )
			{
				addListItem( streets, rs.getInt( 1 ), rs.getString( 2 ) ).setAttribute( "cityId", rs.getString( 3 ) );
			}
		}
	}
}
