// Stand-in for the billing host's contract action ContractObjectList: the contract's objects (all with cid 0).
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractObjectList
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		Element list = createElement( rootNode, "list" );
		PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM contract_object WHERE ?=0 OR cid=? ORDER BY title" );
		ps.setInt( 1, cid );
		ps.setInt( 2, cid );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			addListItem( list, rs.getInt( 1 ), rs.getString( 2 ) );
		}
		ps.close();
	}
}
