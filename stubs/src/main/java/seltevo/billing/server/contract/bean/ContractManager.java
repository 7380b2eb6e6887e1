// Stand-in for the billing host's ContractManager (reads table contract): only the members the ipn module calls.
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffTreeSet;
import seltevo.billing.server.tariff.TariffTreesCache;

public class ContractManager
{
	protected Connection con;

	public ContractManager( Connection con )
	{
		this.con = con;
	}

	private static Contract getFromRs( ResultSet rs )
		throws SQLException
	{
		Contract contract = new Contract();
		contract.setID( rs.getInt( "id" ) );
		contract.setTitle( rs.getString( "title" ) );
		contract.setComment( rs.getString( "comment" ) );
		contract.setSuperId( rs.getInt( "scid" ) );
		contract.setSubMode( rs.getInt( "sub_mode" ) );
		contract.setBalanceLimit( rs.getBigDecimal( "closesumma" ) );
		return contract;
	}

	/** the contract, null if there is none with this id */
	public Contract getContractByID( int id )
	{
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT * FROM contract WHERE id=?" );
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			Contract result = rs.next() ? getFromRs( rs ) : null;
			ps.close();
			return result;
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( e );
		}
	}

	public Contract getContractById( int id )
	{
		return getContractByID( id );
	}

	/** the sub contracts of a super contract */
	public List<Contract> getSubContracts( int cid )
	{
		List<Contract> result = new ArrayList<Contract>();
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT * FROM contract WHERE scid=? ORDER BY id" );
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( getFromRs( rs ) );
			}
			ps.close();
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( e );
		}
		return result;
	}

	/** the module trees of the contract's tariff plans (contract_tariff, module_tariff_tree) in the month of the given date */
	public TariffTreeSet getRealtimeTariffTreeSet( int cid, Calendar month, String module, int mid, boolean useCache )
		throws SQLException
	{
		Calendar from = (Calendar)month.clone();
		from.set( Calendar.DAY_OF_MONTH, 1 );
		Calendar to = (Calendar)from.clone();
		to.set( Calendar.DAY_OF_MONTH, to.getActualMaximum( Calendar.DAY_OF_MONTH ) );

		TariffTreeSet result = new TariffTreeSet();
		PreparedStatement ps = con.prepareStatement( "SELECT t.id, ct.date1, ct.date2 FROM contract_tariff AS ct " +
			"INNER JOIN module_tariff_tree AS t ON t.tpid=ct.tpid AND t.mid=? " +
			"WHERE ct.cid=? AND (ct.date1 IS NULL OR ct.date1<=?) AND (ct.date2 IS NULL OR ct.date2>=?) ORDER BY ct.date1" );
		ps.setInt( 1, mid );
		ps.setInt( 2, cid );
		ps.setDate( 3, new java.sql.Date( to.getTimeInMillis() ) );
		ps.setDate( 4, new java.sql.Date( from.getTimeInMillis() ) );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			TariffModuleTree tree = useCache ? TariffTreesCache.getCache().getTree( con, rs.getInt( 1 ), module ) : new TariffModuleTree( con, rs.getInt( 1 ), module );
			result.addEntry( new TariffTreeSet.TariffSetEntry( tree, rs.getDate( 2 ), rs.getDate( 3 ) ) );
		}
		ps.close();
		return result;
	}
}
