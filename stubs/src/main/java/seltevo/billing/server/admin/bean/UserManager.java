// Stand-in for the billing host's UserManager (reads table user): only the members the ipn module calls.
package seltevo.billing.server.admin.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UserManager
{
	private final Connection con;

	public UserManager( Connection con )
	{
		this.con = con;
	}

	/** the user, null if there is none with this id */
	public User getUserByID( int id )
	{
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT login, name FROM user WHERE id=?" );
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			User result = null;
			if( rs.next() )
			{
				result = new User();
				result.setLogin( rs.getString( "login" ) );
				result.setName( rs.getString( "name" ) );
			}
			ps.close();
			return result;
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
