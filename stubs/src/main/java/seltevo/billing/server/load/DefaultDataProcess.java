// Stand-in for the billing kernel's hour processing base: the error log of an hour's processing
// (table process_error_log) and the processed mark of the hour (column process of source_data_<yyyyMM>).
package seltevo.billing.server.load;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.load.bean.Source;

public abstract class DefaultDataProcess
{
    protected Setup setup;
    protected Connection con;
    protected Logger logger = Logger.getLogger( "dataloader" );

    public abstract DBProcessIn getDBProcessIn( Setup setup, Source source, Calendar hour, Connection con );

    public abstract void proccess( ProcessIn processIn, Connection con );

    public void clearErrorLog( Connection con, Date date, int hh, int mid, int sourceId )
        throws SQLException
    {
        PreparedStatement ps = con.prepareStatement( "DELETE FROM process_error_log WHERE dt=? AND mid=? AND source_id=?" );
        ps.setTimestamp( 1, hourTime( date, hh ) );
        ps.setInt( 2, mid );
        ps.setInt( 3, sourceId );
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Параметры 4 (заголовок) и 5 (текст) задает вызывающий.
     */
    public PreparedStatement getInsertErrorLog( Connection con, Date date, int hh, int mid, int sourceId )
        throws SQLException
    {
        PreparedStatement ps = con.prepareStatement( "INSERT INTO process_error_log (dt, mid, source_id, title, text) VALUES (?, ?, ?, ?, ?)" );
        ps.setTimestamp( 1, hourTime( date, hh ) );
        ps.setInt( 2, mid );
        ps.setInt( 3, sourceId );
        return ps;
    }

    public void markProcessed( Timestamp hour, int sourceId, Connection con )
        throws SQLException
    {
        String table = "source_data_" + new SimpleDateFormat( "yyyyMM" ).format( hour );
        if( ServerUtils.tableExists( con, table ) )
        {
            PreparedStatement ps = con.prepareStatement( "UPDATE " + table + " SET process=1 WHERE source_id=? AND dt=?" );
            ps.setInt( 1, sourceId );
            ps.setTimestamp( 2, hour );
            ps.executeUpdate();
            ps.close();
        }
    }

    private static Timestamp hourTime( Date date, int hh )
    {
        Calendar c = Calendar.getInstance();
        c.setTime( date );
        c.set( Calendar.HOUR_OF_DAY, hh );
        return new Timestamp( c.getTimeInMillis() );
    }
}
