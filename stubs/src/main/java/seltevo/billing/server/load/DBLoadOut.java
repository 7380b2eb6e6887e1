// Stand-in for the billing kernel's raw log table writer: the day table data_log_<mid>_<yyyyMMdd>
// holds the rows of every hour and source.
package seltevo.billing.server.load;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.server.load.bean.Source;

public abstract class DBLoadOut
    extends LoadOut
{
    protected String tableName;

    public DBLoadOut( BaseLoader loader )
    {
        super( loader );
        tableName = getTableName( loader.getSource(), loader.getHour() );
    }

    static String getTableName( Source source, Calendar hour )
    {
        return "data_log_" + source.getMid() + "_" + new SimpleDateFormat( "yyyyMMdd" ).format( hour.getTime() );
    }

    public void clearDataLog( Connection con )
        throws Exception
    {
        if( ServerUtils.tableExists( con, tableName ) )
        {
            PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE hh=? AND source_id=?" );
            ps.setInt( 1, loader.getHour().get( Calendar.HOUR_OF_DAY ) );
            ps.setInt( 2, loader.getSource().getId() );
            ps.executeUpdate();
            ps.close();
        }
    }
}
