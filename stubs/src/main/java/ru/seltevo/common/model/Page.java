// Stand-in for the billing host's Page (a page of a list: number, size, and the total found by the query): only the members the ipn module calls.
package ru.seltevo.common.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.common.Utils;

public class Page
{
	/** pageIndex counts from 1; pageSize 0 means all rows */
	private int pageIndex = 1;
	private int pageSize;
	private int recordCount;

	/** the " LIMIT offset, size" suffix for the page, empty for all rows */
	public String getLimit()
	{
		if( pageSize <= 0 )
		{
			return "";
		}
		return " LIMIT " + ( Math.max( pageIndex, 1 ) - 1 ) * pageSize + ", " + pageSize;
	}

	/** reads FOUND_ROWS() after a SELECT SQL_CALC_FOUND_ROWS ... LIMIT query */
	public void processFoundRows( Connection con )
		throws SQLException
	{
		Statement st = con.createStatement();
		try
		{
			ResultSet rs = st.executeQuery( "SELECT FOUND_ROWS()" );
			if( rs.next() )
			{
				recordCount = rs.getInt( 1 );
			}
		}
		finally
		{
			st.close();
		}
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	public void setPageIndex( int pageIndex )
	{
		this.pageIndex = pageIndex;
	}

	public void setPageSize( int pageSize )
	{
		this.pageSize = pageSize;
	}

	public int getRecordCount()
	{
		return recordCount;
	}

	public int getPageCount()
	{
		return pageSize <= 0 ? 1 : Utils.pageCount( recordCount, pageSize );
	}
}
