// Stand-in for the billing host's DispatchManager: contracts' mail subscriptions in table user_dispatch,
// each made as the class of its kind (table dispatch_reference).
package seltevo.billing.server.mail.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;

public class DispatchManager
{
	private final Connection con;

	public DispatchManager( Connection con )
	{
		this.con = con;
	}

	public UserDispatch getUserDispatch( int id )
	{
		List<UserDispatch> list = load( "WHERE d.id=?", id );
		return list.isEmpty() ? null : list.get( 0 );
	}

	/** Active subscriptions of every contract, for the dispatch run. */
	public List<UserDispatch> getActiveDispatchList()
	{
		return load( "WHERE d.status=?", 0 );
	}

	private List<UserDispatch> load( String where, int value )
	{
		List<UserDispatch> result = new ArrayList<UserDispatch>();
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT d.id, d.cid, d.type, d.title, d.mail_list, d.status, d.params, r.module, r.mid, r.class"
				+ " FROM user_dispatch AS d LEFT JOIN dispatch_reference AS r ON r.id=d.type " + where + " ORDER BY d.id" );
			ps.setInt( 1, value );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				UserDispatch dispatch = rs.getString( 10 ) == null ? new UserDispatch() : Utils.newInstance( rs.getString( 10 ), UserDispatch.class );
				dispatch.setId( rs.getInt( 1 ) );
				dispatch.setContractID( rs.getInt( 2 ) );
				dispatch.setDispatchType( rs.getInt( 3 ) );
				dispatch.setTitle( rs.getString( 4 ) );
				dispatch.setMailList( rs.getString( 5 ) );
				dispatch.setStatus( rs.getInt( 6 ) );
				dispatch.getParams().putAll( Utils.stringToPairsHash( rs.getString( 7 ) ) );
				if( rs.getString( 10 ) != null )
				{
					dispatch.dispatchReference = new DispatchReference( rs.getString( 8 ), rs.getInt( 9 ) );
				}
				result.add( dispatch );
			}
			ps.close();
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( e );
		}
		return result;
	}

	/** Inserts ("new" or 0) or updates the subscription; a new one gets its id. */
	public void updateUserDispatch( String id, UserDispatch dispatch )
	{
		try
		{
			int dispatchId = Utils.parseInt( id, 0 );
			PreparedStatement ps;
			if( dispatchId <= 0 )
			{
				ps = con.prepareStatement( "INSERT INTO user_dispatch (cid, type, title, mail_list, status, params) VALUES (?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS );
			}
			else
			{
				ps = con.prepareStatement( "UPDATE user_dispatch SET cid=?, type=?, title=?, mail_list=?, status=?, params=? WHERE id=?" );
				ps.setInt( 7, dispatchId );
			}
			ps.setInt( 1, dispatch.getContractID() );
			ps.setInt( 2, dispatch.getDispatchType() );
			ps.setString( 3, dispatch.getTitle() );
			ps.setString( 4, dispatch.getMailList() );
			ps.setInt( 5, dispatch.getStatus() );
			ps.setString( 6, Utils.pairHashToString( dispatch.getParams() ) );
			ps.executeUpdate();
			if( dispatchId <= 0 )
			{
				ResultSet rs = ps.getGeneratedKeys();
				rs.next();
				dispatchId = rs.getInt( 1 );
			}
			ps.close();
			dispatch.setId( dispatchId );
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
