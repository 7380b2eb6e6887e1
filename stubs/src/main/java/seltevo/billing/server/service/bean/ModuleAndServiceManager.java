// Stand-in for the billing host's ModuleAndServiceManager (reads tables module and service): only the members the ipn module calls.
package seltevo.billing.server.service.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ModuleAndServiceManager
{
	private final Connection con;

	public ModuleAndServiceManager( Connection con )
	{
		this.con = con;
	}

	/** the services of the module, by title */
	public List<Service> getServices( int mid )
	{
		List<Service> result = new ArrayList<Service>();
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM service WHERE mid=? ORDER BY title" );
			ps.setInt( 1, mid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Service service = new Service();
				service.setId( rs.getInt( "id" ) );
				service.setTitle( rs.getString( "title" ) );
				result.add( service );
			}
			ps.close();
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( e );
		}
		return result;
	}

	/** the installed module with this id, or null */
	public BGModule getModule( int mid )
		throws SQLException
	{
		BGModule result = null;
		PreparedStatement ps = con.prepareStatement( "SELECT name FROM module WHERE id=?" );
		ps.setInt( 1, mid );
		ResultSet rs = ps.executeQuery();
		if( rs.next() )
		{
			result = new BGModule( rs.getString( 1 ) );
		}
		ps.close();
		return result;
	}
}
