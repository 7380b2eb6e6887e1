/*
 * Loads, for one data source, every address range valid on a given date from the module's per-mid
 * user source and user range tables, and answers which range contains a given address. The
 * constructor does the loading once. It attaches to each range the service finder for its plan and
 * its personal plan, and groups the ranges by interface in ifaceMap in ascending address1, port1
 * order. findAddressRange looks first in the list for the requested interface and then in the list
 * for interface -1. A long list is first narrowed by getTruncedAddressRanges before a linear scan.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.CalculateAddressRange;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Поисковик диапазона адресов для Source ID.
 * 
 */
public class AddressRangeFinder
{
    private static final Logger log = Logger.getLogger( "dataloader" );

    /**
     * Maps an interface number to its ranges; each list keeps the query's order of address1 then
     * port1, which the narrowing search relies on.
     */
    private Map<Integer, List<CalculateAddressRange>> ifaceMap = new HashMap<Integer, List<CalculateAddressRange>>();

    public AddressRangeFinder( ServiceFinder defaultFinder, Map<Integer, ServiceFinder> finderMap, int source, Connection con, int mid, Calendar date )
    {
        getAddressRangeList( defaultFinder, finderMap, con, mid, date, source );
    }

    private void getAddressRangeList( ServiceFinder defaultFinder, Map<Integer, ServiceFinder> finderMap, Connection con, int mid, Calendar date, int sourceID )
    {
        String query = null;
        PreparedStatement ps = null;

        try
        {
            // A null date1 or date2 leaves the range open on that side, so a range with no dates
            // is valid on every date; the same date is bound to both bounds.
            query = new StringBuilder().append( "SELECT user_source.iface, user_range.id, user_range.cid," )
                                       .append( "user_range.addr1, user_range.port1," )
                                       .append( "user_range.addr2, user_range.port2, user_range.plan_id, user_range.pers_plan_id " )
                                       .append( " FROM ipn_user_source_" ).append( mid ).append( " AS user_source " )
                                       .append( "INNER JOIN ipn_user_range_" ).append( mid ).append( " AS user_range ON user_source.aid=user_range.id " )
                                       .append( "WHERE user_source.source_id=? AND ( user_range.date1 IS NULL OR user_range.date1<=? ) AND ( user_range.date2 IS NULL OR user_range.date2>=? ) " )
                                       .append( "ORDER BY user_range.addr1, user_range.port1" ).toString();

            ps = con.prepareStatement( query );
            ps.setInt( 1, sourceID );
            ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( date ) );
            ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( date ) );
            ResultSet rs = ps.executeQuery();
            while ( rs.next() )
            {
                CalculateAddressRange ar = new CalculateAddressRange();

                ar.iface = rs.getInt( 1 );
                ar.id = rs.getInt( 2 );
                ar.cid = rs.getInt( 3 );
                ar.address1 = rs.getLong( 4 );
                ar.port1 = rs.getInt( 5 );
                ar.address2 = rs.getLong( 6 );
                ar.port2 = rs.getInt( 7 );
                // A plan id of 0 or below (a NULL column reads as 0 through getInt) gives the
                // range the default finder. A plan id missing from finderMap gets a new finder
                // with no services rather than null.
                int planId = rs.getInt( 8 );
                int persPlanId = rs.getInt( 9 );

                // получение тарифного плана источника диапазона адресов
                if( planId <= 0 )
                {
                    ar.serviceFinder = defaultFinder;
                }
                else
                {
                    ServiceFinder serviceFinder = finderMap.get( planId );
                    if( serviceFinder != null )
                    {
                        ar.serviceFinder = serviceFinder;
                    }
                    else
                    {
                        ar.serviceFinder = new ServiceFinder( planId, Collections.emptyList() );
                    }
                }

                //получение персонального тарифа
                if( persPlanId > 0 )
                {
                    // The personal finder is set only when its plan is present in finderMap;
                    // otherwise personalServiceFinder is left as CalculateAddressRange initialises
                    // it.
                    ServiceFinder personalFinder = finderMap.get( persPlanId );
                    if( personalFinder != null )
                    {
                        ar.personalServiceFinder = personalFinder;
                    }
                }

                List<CalculateAddressRange> list = ifaceMap.get( ar.iface );
                if ( list == null )
                {
                    list = new ArrayList<CalculateAddressRange>(100);
                    ifaceMap.put( ar.iface, list );
                }
                list.add( ar );
            }
        }
        catch ( Exception ex )
        {
            // A failure is only printed; ranges read before it stay in ifaceMap, and the finder
            // remains usable with the partial data.
            ex.printStackTrace();
        }
        finally
        {
            if ( ps != null ) try { ps.close(); } catch ( Exception e ) {}
        }
    }

    /**
     * Returns the first range whose address1..address2 span holds addr, or null if none does; port
     * and iface are passed along, but the match tests only the address. Example: with lists for
     * iface 2 and iface -1, a lookup on iface 2 that finds nothing in the iface 2 list retries in
     * the -1 list.
     */
    public CalculateAddressRange findAddressRange( long addr, int port, int iface )
    {
        CalculateAddressRange result = null;

        // сначала по заданному iface, затем по списку для любого iface (-1)
        List<CalculateAddressRange> list = ifaceMap.get( iface );
        if ( list != null )
        {
            result = findAddressRange( list, addr, port, iface );
        }
        if ( result == null )
        {
            list = ifaceMap.get( -1 );
            if ( log.isDebugEnabled() )
                log.debug( "Find any iface list" );
            if ( list != null )
            {
                result = findAddressRange( list, addr, port, iface );
            }
        }
        return result;
    }

    private CalculateAddressRange findAddressRange( List<CalculateAddressRange> list, long addr, int port, int iface )
    {
        CalculateAddressRange result = null;
        Range range = null;

        // A list of more than 20 ranges is first narrowed to a sub-span; a shorter list is scanned
        // whole, from index 0 to size-1.
        if ( list.size() > 20 )
        {
            range = getTruncedAddressRanges( list, addr );
        }
        else
        {
            range = new Range();
            range.start = 0;
            range.end = list.size()-1;
        }
        if ( log.isDebugEnabled() )
            log.debug( "addr=" + addr + "; range.start=" + range.start + "; range.end=" + range.end );
        // искать в диапазоне
        for ( int i = range.start; i <= range.end; i++ )
        {
            // The scan stops at the first containing range in list order, so when ranges overlap,
            // the one with the lowest address1 (then port1) in the span wins. When end is -1 the
            // loop does not run and null is returned.
            CalculateAddressRange ar = list.get( i );
            if ( ar.address1 <= addr && ar.address2 >= addr )
            {
                result = ar;
                break;
            }
        }

        return result;
    }

    /**
     * Inclusive index bounds into a range list; an end of -1 marks an empty span.
     */
    class Range
    {
        public int start = -1;
        public int end = -1;
    }

    /**
     * Возвращает диапазон (вхождение start,end), в котором содержится искомый адрес, но он может не всегда
     * входить в интервал. Хотя уже уменьшает его, сокращая поиск.
     */
    private Range getTruncedAddressRanges( List<CalculateAddressRange> addressRangeList, long addr )
    {
        CalculateAddressRange range;

        Range result = new Range();
        result.start = 0;
        result.end = addressRangeList.size()-1;
        int pos = result.start;

        CalculateAddressRange rangeStart = null, rangeEnd = null;
        if ( addressRangeList.size() == 0 )
        {
            result.end = -1;
        }
        else
        {
            rangeStart = addressRangeList.get( result.start );
            rangeEnd = addressRangeList.get( result.end );
            // Narrowing runs only when addr lies between the first range's address1 and the last
            // range's address2; otherwise end is set to -1 and the caller finds nothing.
            if ( rangeStart.address1 <= addr && rangeEnd.address2 >= addr )
            {
                boolean intervUmensh = false;
                // With end at 1 or below the list holds two ranges or fewer, and the full span is
                // kept.
                if ( result.end > 1 )
                {
                    do
                    {
                        // Each pass probes the midpoint. start moves up to it when its address1 is
                        // at most addr and greater than the current start's, and end moves down to
                        // it when its address2 is at least addr and less than the current end's.
                        // The strict comparisons keep a bound from moving onto an equal value, and
                        // passes repeat until neither bound moves. Example: for 30 ranges the
                        // first pass probes index 14 within 0..29.
                        pos = ( result.end + result.start ) / 2;
                        rangeStart = addressRangeList.get( result.start );
                        rangeEnd = addressRangeList.get( result.end );
                        range = addressRangeList.get( pos );
                        intervUmensh = false;

                        if ( range.address1 <= addr && rangeStart.address1 < range.address1 )
                        {
                            result.start = pos;
                            intervUmensh = true; // возможно интервал еще уменьшим
                        }

                        if ( range.address2 >= addr && rangeEnd.address2 > range.address2 )
                        {
                            result.end = pos;
                            intervUmensh = true;
                        }
                    }
                    while ( intervUmensh );
                    // Если мы здесь, значит в интервале [start,end] есть искомый адрес
                }
            }
            else
            {
                //адреса нет в диапазонах  вообще
                result.end = -1;
            }
        }
        return result;
    }

}
