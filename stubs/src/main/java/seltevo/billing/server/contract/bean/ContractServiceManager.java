// Stand-in for the billing host's ContractServiceManager (reads table contract_service): only the members the ipn module calls.
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContractServiceManager
{
	private final Connection con;

	public ContractServiceManager( Connection con )
	{
		this.con = con;
	}

	/** the contract's services of the module */
	public List<ContractService> getContractServiceList( int cid, int mid )
		throws SQLException
	{
		List<ContractService> result = new ArrayList<ContractService>();
		PreparedStatement ps = con.prepareStatement( "SELECT cs.sid, s.title FROM contract_service AS cs"
			+ " INNER JOIN service AS s ON s.id=cs.sid WHERE cs.cid=? AND s.mid=? ORDER BY s.title" );
		ps.setInt( 1, cid );
		ps.setInt( 2, mid );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			ContractService service = new ContractService();
			service.setServiceID( rs.getInt( "sid" ) );
			service.setServiceTitle( rs.getString( "title" ) );
			result.add( service );
		}
		ps.close();
		return result;
	}
}
