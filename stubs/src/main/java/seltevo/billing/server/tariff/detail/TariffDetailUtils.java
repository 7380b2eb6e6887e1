// Stand-in for the billing kernel's tariff detail: the cost and amount of each contract's service
// per day, written to table tariff_detail for the month.
package seltevo.billing.server.tariff.detail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.tariff.TariffRequest;

public class TariffDetailUtils
{
    public static Set<Integer> getCostTypeRangeTakeAllIdSet( ModuleSetup moduleSetup )
    {
        return Utils.toIntegerSet( moduleSetup.get( "tariff.detail.range.take.all", "" ) );
    }

    public static void putTariffDetail( Map<TariffDetailKey, TariffDetailValue> map, TariffRequest req, int cid, int sid, double cost, long amount )
    {
        Calendar time = (Calendar)req.getRequestParam( "time" );
        TariffDetailKey key = new TariffDetailKey( cid, sid, TimeUtils.convertCalendarToSqlDate( time ) );
        TariffDetailValue value = map.get( key );
        if( value == null )
        {
            value = new TariffDetailValue();
            map.put( key, value );
        }
        value.amount += amount;
        value.cost += cost;
    }

    public static void flushTariffDetail( Logger log, String module, Setup setup, ModuleSetup moduleSetup, Connection con, int mid,
                                          Calendar from, Calendar to, String cids, long uid,
                                          Map<TariffDetailKey, TariffDetailValue> map, Set<Integer> rangeTakeAllSet, int step )
        throws Exception
    {
        String query = "DELETE FROM tariff_detail WHERE mid=? AND dt>=? AND dt<=?";
        if( Utils.notBlankString( cids ) )
            query += " AND cid IN (" + Utils.listToString( Utils.stringToIntegerList( cids ) ) + ")";
        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, mid );
        ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( from ) );
        ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( to ) );
        ps.executeUpdate();
        ps.close();

        ps = con.prepareStatement( "INSERT INTO tariff_detail (mid, cid, sid, dt, amount, summa) VALUES (?, ?, ?, ?, ?, ?)" );
        for( Map.Entry<TariffDetailKey, TariffDetailValue> e : map.entrySet() )
        {
            ps.setInt( 1, mid );
            ps.setInt( 2, e.getKey().cid );
            ps.setInt( 3, e.getKey().sid );
            ps.setDate( 4, e.getKey().day );
            ps.setLong( 5, e.getValue().amount );
            ps.setDouble( 6, e.getValue().cost );
            ps.executeUpdate();
        }
        ps.close();
        log.info( "Tariff detail " + module + ": " + map.size() + " rows" );
    }
}
