// Stand-in for the billing host's UserMap (billing users by id): only the members the ipn module calls.
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;

import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.admin.bean.UserManager;

public class UserMap
{
	/** the user from the table user, or one named by its id when there is no such row */
	public static User getUser( int id )
	{
		User user = null;
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		try
		{
			user = new UserManager( con ).getUserByID( id );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		if( user == null )
		{
			user = new User();
			user.setName( String.valueOf( id ) );
		}
		return user;
	}
}
