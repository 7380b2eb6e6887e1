// Stand-in for the billing host's ServerUtils (JDBC helpers): only the members the ipn module calls.
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import seltevo.billing.common.TimeUtils;

public class ServerUtils
{
	public static int lastInsertId( Connection con )
		throws SQLException
	{
		Statement st = con.createStatement();
		try
		{
			ResultSet rs = st.executeQuery( "SELECT LAST_INSERT_ID()" );
			return rs.next() ? rs.getInt( 1 ) : 0;
		}
		finally
		{
			st.close();
		}
	}

	/** the generated key of a statement prepared with RETURN_GENERATED_KEYS */
	public static int lastInsertId( PreparedStatement ps )
		throws SQLException
	{
		ResultSet rs = ps.getGeneratedKeys();
		try
		{
			return rs.next() ? rs.getInt( 1 ) : 0;
		}
		finally
		{
			rs.close();
		}
	}

	/** "<base>_<mid>_<yyyyMM>" */
	public static String getModuleMonthTableName( String base, Date month, int mid )
	{
		return base + "_" + mid + "_" + new SimpleDateFormat( "yyyyMM" ).format( month );
	}

	public static boolean tableExists( Connection con, String table )
	{
		try( ResultSet rs = con.getMetaData().getTables( con.getCatalog(), null, table, new String[] { "TABLE" } ) )
		{
			while( rs.next() )
			{
				if( table.equalsIgnoreCase( rs.getString( "TABLE_NAME" ) ) )
				{
					return true;
				}
			}
			return false;
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( e );
		}
	}

	public static void setAutoCommit( Connection con, boolean autoCommit )
	{
		try
		{
			con.setAutoCommit( autoCommit );
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( e );
		}
	}

	public static void closeConnection( Connection... cons )
	{
		for( Connection con : cons )
		{
			try
			{
				if( con != null && !con.isClosed() )
				{
					con.close();
				}
			}
			catch( SQLException e )
			{
			}
		}
	}

	/**
	 * Deletes the rows of table where column=value and returns the values their returnColumn held
	 * (an empty list when returnColumn is null).
	 */
	public static List<String> deleteRowsFromTable( Connection con, String table, String column, String value, String returnColumn )
		throws SQLException
	{
		List<String> result = new ArrayList<String>();
		if( returnColumn != null )
		{
			PreparedStatement ps = con.prepareStatement( "SELECT " + returnColumn + " FROM " + table + " WHERE " + column + "=?" );
			ps.setString( 1, value );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( rs.getString( 1 ) );
			}
			ps.close();
		}
		PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE " + column + "=?" );
		ps.setString( 1, value );
		ps.executeUpdate();
		ps.close();
		return result;
	}

	/**
	 * Writes the rows of table where column=value as &lt;table name="..."&gt;&lt;row column="value" .../&gt;&lt;/table&gt;;
	 * with onlyCurrent only the rows whose period date1Col..date2Col holds today. Returns the
	 * values of returnColumn (an empty list when it is null).
	 */
	public static List<String> addItemsFromRS( Connection con, XMLStreamWriter writer, String table, String column, String value,
		String returnColumn, boolean onlyCurrent, String date1Col, String date2Col )
		throws SQLException, XMLStreamException
	{
		List<String> result = new ArrayList<String>();
		StringBuilder query = new StringBuilder( "SELECT * FROM " ).append( table ).append( " WHERE " ).append( column ).append( "=?" );
		if( onlyCurrent && date1Col != null && date2Col != null )
		{
			query.append( " AND (" ).append( date1Col ).append( " IS NULL OR " ).append( date1Col ).append( "<=CURDATE())" );
			query.append( " AND (" ).append( date2Col ).append( " IS NULL OR " ).append( date2Col ).append( ">=CURDATE())" );
		}
		PreparedStatement ps = con.prepareStatement( query.toString() );
		ps.setString( 1, value );
		ResultSet rs = ps.executeQuery();
		ResultSetMetaData meta = rs.getMetaData();
		writer.writeStartElement( "table" );
		writer.writeAttribute( "name", table );
		while( rs.next() )
		{
			writer.writeEmptyElement( "row" );
			for( int i = 1; i <= meta.getColumnCount(); i++ )
			{
				String v = rs.getString( i );
				if( v != null )
				{
					writer.writeAttribute( meta.getColumnLabel( i ), v );
				}
			}
			if( returnColumn != null )
			{
				result.add( rs.getString( returnColumn ) );
			}
		}
		writer.writeEndElement();
		ps.close();
		return result;
	}

	/** "a-b,c,d-e" as [[a,b],[c,c],[d,e]]; parts that do not parse are skipped (id names the owner in messages) */
	public static List<List<Integer>> getRanges( int id, String ranges )
	{
		List<List<Integer>> result = new ArrayList<List<Integer>>();
		if( ranges == null )
		{
			return result;
		}
		for( String part : ranges.split( "," ) )
		{
			part = part.trim();
			int pos = part.indexOf( '-' );
			try
			{
				int from = Integer.parseInt( ( pos > 0 ? part.substring( 0, pos ) : part ).trim() );
				int to = pos > 0 ? Integer.parseInt( part.substring( pos + 1 ).trim() ) : from;
				if( from <= to )
				{
					result.add( Arrays.asList( from, to ) );
				}
			}
			catch( NumberFormatException e )
			{
			}
		}
		return result;
	}

	public static String uptimeStatus( Date startTime )
	{
		return "Uptime: " + TimeUtils.formatDeltaTime( ( System.currentTimeMillis() - startTime.getTime() ) / 1000 );
	}
}
