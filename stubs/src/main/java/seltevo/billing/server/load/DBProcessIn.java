// Stand-in for the billing kernel's raw log table reader: the rows of one hour and source.
package seltevo.billing.server.load;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.load.bean.Source;

public abstract class DBProcessIn
    extends ProcessIn
{
    protected String tableName;
    protected ResultSet rs;

    public DBProcessIn( Setup setup, Source source, Calendar hour, Connection con )
    {
        super( setup, source, hour );
        tableName = DBLoadOut.getTableName( source, hour );
        try
        {
            if( ServerUtils.tableExists( con, tableName ) )
            {
                PreparedStatement ps = con.prepareStatement( "SELECT " + getColumns() + " FROM " + tableName + " WHERE hh=? AND source_id=?" );
                ps.setInt( 1, hour.get( Calendar.HOUR_OF_DAY ) );
                ps.setInt( 2, source.getId() );
                rs = ps.executeQuery();
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    protected abstract String getColumns();
}
