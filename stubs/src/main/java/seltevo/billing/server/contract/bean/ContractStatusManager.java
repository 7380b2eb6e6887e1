// Stand-in for the billing host's ContractStatusManager (reads the contract status periods, table contract_status): only the members the ipn module calls.
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.model.Period;
import seltevo.billing.common.TimeUtils;

public class ContractStatusManager
{
	private final Connection con;

	public ContractStatusManager( Connection con )
	{
		this.con = con;
	}

	/** the periods of the contract in one of the statuses that meet [from, to] (a null bound is open), by start */
	public List<Period> getPeriodList( int cid, Set<Integer> statuses, Date from, Date to )
		throws SQLException
	{
		List<Period> result = new ArrayList<Period>();
		if( statuses == null || statuses.isEmpty() )
		{
			return result;
		}
		StringBuilder query = new StringBuilder( "SELECT date1, date2 FROM contract_status WHERE cid=? AND status IN (" );
		for( int i = 0; i < statuses.size(); i++ )
		{
			query.append( i > 0 ? ",?" : "?" );
		}
		query.append( ") AND (? IS NULL OR date2 IS NULL OR date2>=?) AND (? IS NULL OR date1 IS NULL OR date1<=?) ORDER BY date1" );
		PreparedStatement ps = con.prepareStatement( query.toString() );
		int index = 1;
		ps.setInt( index++, cid );
		for( Integer status : statuses )
		{
			ps.setInt( index++, status );
		}
		ps.setDate( index++, TimeUtils.convertDateToSqlDate( from ) );
		ps.setDate( index++, TimeUtils.convertDateToSqlDate( from ) );
		ps.setDate( index++, TimeUtils.convertDateToSqlDate( to ) );
		ps.setDate( index++, TimeUtils.convertDateToSqlDate( to ) );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			result.add( new Period( rs.getDate( 1 ), rs.getDate( 2 ) ) );
		}
		ps.close();
		return result;
	}
}
