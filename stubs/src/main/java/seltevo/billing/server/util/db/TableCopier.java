// Stand-in for the billing host's TableCopier (copies and updates rows over JDBC metadata): only the members the ipn module calls.
package seltevo.billing.server.util.db;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableCopier
{
	private final Connection con;

	public TableCopier( Connection con )
	{
		this.con = con;
	}

	private static void bind( PreparedStatement ps, int index, Object value )
		throws SQLException
	{
		if( value instanceof java.util.Date && !( value instanceof java.sql.Date ) && !( value instanceof java.sql.Timestamp ) )
		{
			value = TimeUtils.convertDateToSqlDate( (java.util.Date)value );
		}
		else if( value instanceof java.util.Calendar )
		{
			value = TimeUtils.convertCalendarToSqlDate( (java.util.Calendar)value );
		}
		ps.setObject( index, value );
	}

	/** UPDATE table SET column=value... WHERE where */
	public void updateColumns( String table, Map<String, ColumnValue> values, String where )
		throws SQLException
	{
		StringBuilder query = new StringBuilder( "UPDATE " ).append( table ).append( " SET " );
		List<Object> params = new ArrayList<Object>();
		boolean first = true;
		for( Map.Entry<String, ColumnValue> e : values.entrySet() )
		{
			if( !first )
			{
				query.append( ", " );
			}
			first = false;
			query.append( e.getKey() ).append( '=' );
			if( e.getValue().isParameter() )
			{
				query.append( '?' );
				params.add( e.getValue().getValue() );
			}
			else
			{
				query.append( e.getValue().getValue() );
			}
		}
		query.append( " WHERE " ).append( where );
		PreparedStatement ps = con.prepareStatement( query.toString() );
		for( int i = 0; i < params.size(); i++ )
		{
			bind( ps, i + 1, params.get( i ) );
		}
		ps.executeUpdate();
		ps.close();
	}

	/** UPDATE table SET column=value WHERE where */
	public void updateColumn( String table, String column, String value, String where )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( "UPDATE " + table + " SET " + column + "=? WHERE " + where );
		ps.setString( 1, value );
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Copies every row of table matching where, auto-increment columns left to the database and the
	 * given columns replaced; returns the id of the last new row (0 when nothing was copied).
	 */
	public int copyRecord( String table, String where, Map<String, ColumnValue> values )
		throws SQLException
	{
		int result = 0;
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery( "SELECT * FROM " + table + " WHERE " + where );
		ResultSetMetaData meta = rs.getMetaData();
		List<String> columns = new ArrayList<String>();
		for( int i = 1; i <= meta.getColumnCount(); i++ )
		{
			if( !meta.isAutoIncrement( i ) )
			{
				columns.add( meta.getColumnName( i ) );
			}
		}
		StringBuilder query = new StringBuilder( "INSERT INTO " ).append( table ).append( " (" );
		StringBuilder marks = new StringBuilder();
		for( String column : columns )
		{
			if( marks.length() > 0 )
			{
				query.append( ", " );
				marks.append( ", " );
			}
			query.append( column );
			ColumnValue value = values.get( column );
			marks.append( value != null && !value.isParameter() ? String.valueOf( value.getValue() ) : "?" );
		}
		query.append( ") VALUES (" ).append( marks ).append( ")" );
		PreparedStatement ps = con.prepareStatement( query.toString(), Statement.RETURN_GENERATED_KEYS );
		while( rs.next() )
		{
			int index = 1;
			for( String column : columns )
			{
				ColumnValue value = values.get( column );
				if( value == null )
				{
					ps.setObject( index++, rs.getObject( column ) );
				}
				else if( value.isParameter() )
				{
					bind( ps, index++, value.getValue() );
				}
			}
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			if( keys.next() )
			{
				result = keys.getInt( 1 );
			}
			keys.close();
		}
		ps.close();
		st.close();
		return result;
	}
}
