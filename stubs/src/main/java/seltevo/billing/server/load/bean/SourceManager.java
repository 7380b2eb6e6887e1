// Stand-in for the billing host's SourceManager: reads data sources from the table source.
package seltevo.billing.server.load.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import seltevo.billing.common.TimeUtils;

import ru.seltevo.common.Utils;

public class SourceManager
{
	private final Connection con;

	public SourceManager( Connection con )
	{
		this.con = con;
	}

	public Source getSource( int id )
	{
		List<Source> list = query( "id=?", id );
		return list.isEmpty() ? null : list.get( 0 );
	}

	/** the module's sources open on date */
	public List<Source> getSourceList( int mid, Calendar date )
	{
		return query( "mid=? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)",
			mid, TimeUtils.convertCalendarToSqlDate( date ), TimeUtils.convertCalendarToSqlDate( date ) );
	}

	/** the module's sources of the type open on date, only the ids of sourceIds (comma-separated) if given */
	public List<Source> getSourceList( int mid, int type, Calendar date, String sourceIds )
	{
		List<Source> result = new ArrayList<Source>();
		List<Integer> ids = Utils.stringToIntegerList( sourceIds );
		for( Source source : getSourceList( mid, date ) )
		{
			if( source.getType() == type && (sourceIds == null || ids.contains( source.getId() )) )
			{
				result.add( source );
			}
		}
		return result;
	}

	private List<Source> query( String where, Object... params )
	{
		List<Source> result = new ArrayList<Source>();
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT id, mid, source_type, title, host, config FROM source WHERE "
				+ where + " ORDER BY id" );
			for( int i = 0; i < params.length; i++ )
			{
				ps.setObject( i + 1, params[i] );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( new Source( rs.getInt( 1 ), rs.getInt( 2 ), rs.getInt( 3 ), rs.getString( 4 ), rs.getString( 5 ),
					rs.getString( 6 ) ) );
			}
			ps.close();
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( e.getMessage(), e );
		}
		return result;
	}
}
