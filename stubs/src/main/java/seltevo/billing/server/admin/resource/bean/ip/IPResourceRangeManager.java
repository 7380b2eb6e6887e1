// Stand-in for the billing host's IPResourceRangeManager (IP resource ranges of a module, table ip_resource_range_<mid>): only the members the ipn module calls.
package seltevo.billing.server.admin.resource.bean.ip;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import seltevo.billing.common.BGException;

public class IPResourceRangeManager
{
	protected Connection con;
	protected int mid;
	protected String tableName;

	public IPResourceRangeManager( Connection con, int mid )
	{
		this.con = con;
		this.mid = mid;
		this.tableName = "ip_resource_range_" + mid;
	}

	/** a range from a row with columns id, ip1, ip2, date1, date2 */
	protected IPResourceRange getResourceFromRs( ResultSet rs )
		throws SQLException
	{
		IPResourceRange result = new IPResourceRange();
		result.setId( rs.getInt( "id" ) );
		result.setIp1( rs.getLong( "ip1" ) );
		result.setIp2( rs.getLong( "ip2" ) );
		result.setDateFrom( rs.getDate( "date1" ) );
		result.setDateTo( rs.getDate( "date2" ) );
		return result;
	}

	/** a use from a row with columns resource_id, item_id, date1, date2 and the contract's id */
	protected IPResourceRangeUse getResourceUseFromRs( ResultSet rs )
		throws SQLException
	{
		IPResourceRangeUse result = new IPResourceRangeUse();
		result.setResourceId( rs.getInt( "resource_id" ) );
		result.setItemId( rs.getInt( "item_id" ) );
		result.setDateFrom( rs.getDate( "date1" ) );
		result.setDateTo( rs.getDate( "date2" ) );
		result.setContractId( rs.getInt( "id" ) );
		return result;
	}

	/**
	 * Appends the conditions on the resource table (alias res): the category when categoryId > 0;
	 * when ip1 and ip2 are positive, ranges holding all of [ip1, ip2] if mask, else ranges meeting it.
	 */
	protected void addFilters( int categoryId, long ip1, long ip2, StringBuilder query, boolean mask )
	{
		if( categoryId > 0 )
		{
			query.append( " AND res.category_id=" ).append( categoryId );
		}
		if( ip1 > 0 && ip2 > 0 )
		{
			if( mask )
			{
				query.append( " AND res.ip1<=" ).append( ip1 ).append( " AND res.ip2>=" ).append( ip2 );
			}
			else
			{
				query.append( " AND res.ip1<=" ).append( ip2 ).append( " AND res.ip2>=" ).append( ip1 );
			}
		}
	}

	public List<IPResourceRange> getResourceList( int categoryId, long ip1, long ip2, boolean mask )
		throws BGException
	{
		List<IPResourceRange> result = new ArrayList<IPResourceRange>();
		StringBuilder query = new StringBuilder( "SELECT * FROM " ).append( tableName ).append( " AS res WHERE 1=1" );
		addFilters( categoryId, ip1, ip2, query, mask );
		query.append( " ORDER BY res.ip1" );
		try
		{
			PreparedStatement ps = con.prepareStatement( query.toString() );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( getResourceFromRs( rs ) );
			}
			ps.close();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/** the range, null if there is none with this id */
	public IPResourceRange getResource( int id )
		throws BGException
	{
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE id=?" );
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			IPResourceRange result = rs.next() ? getResourceFromRs( rs ) : null;
			ps.close();
			return result;
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
