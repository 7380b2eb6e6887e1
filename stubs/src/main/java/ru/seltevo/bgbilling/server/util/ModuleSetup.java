// Stand-in for the billing host's ModuleSetup (a module's config text, key=value lines, from table module_config): only the members the ipn module calls.
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.common.Preferences;

public class ModuleSetup
	extends Preferences
{
	public ModuleSetup( Connection con, int mid )
	{
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT config FROM module_config WHERE mid=?" );
			ps.setInt( 1, mid );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				loadText( rs.getString( 1 ), "\n" );
			}
			ps.close();
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( "Can't read the config of module " + mid, e );
		}
	}
}
