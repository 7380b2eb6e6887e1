// Stand-in for the billing host's DefaultServerSetup (server settings with database connections): only the members the ipn module calls.
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.DefaultSetup;

public class DefaultServerSetup
	extends DefaultSetup
{
	public DefaultServerSetup( String bundle )
	{
		super( bundle );
	}

	/** a plain JDBC connection from db.url, db.user, db.pass */
	public Connection getDBConnectionFromPool()
	{
		try
		{
			return DriverManager.getConnection( get( "db.url", null ), get( "db.user", null ), get( "db.pass", null ) );
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( "Can't connect to " + get( "db.url", null ) + ": " + e.getMessage(), e );
		}
	}

	/** the same database serves reads: there is no replica */
	public Connection getDBSlaveConnectionFromPool()
	{
		return getDBConnectionFromPool();
	}

	public String getPoolStatus()
	{
		return "DB: " + get( "db.url", "" ) + " (no pool, a connection per request)";
	}

	/** a folder or URL setting that always ends with '/' */
	public String getFolderPathParam( String key, String def )
	{
		String value = get( key, def );
		return value == null || value.endsWith( "/" ) ? value : value + "/";
	}

	/** runs the CREATE statement of a periodic (monthly) table unless the table exists */
	public synchronized void checkAndCreatePeriodicTableName( Connection con, String table, String createSql )
		throws SQLException
	{
		if( !ServerUtils.tableExists( con, table ) )
		{
			Statement st = con.createStatement();
			try
			{
				st.executeUpdate( createSql );
			}
			finally
			{
				st.close();
			}
		}
	}

	public ModuleSetup getModuleSetup( int mid )
	{
		Connection con = getDBConnectionFromPool();
		try
		{
			return new ModuleSetup( con, mid );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
