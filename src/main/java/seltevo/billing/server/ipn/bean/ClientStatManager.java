/*
 * Collects one contract's traffic totals for a chart, by hour of a day, by day of a month or by
 * month of a year, from one module's monthly ipn_contract_data tables. fillData does the work and
 * leaves its results in the instance fields. labelsMap gets one label per chart slot, valuesMap
 * gets the summed amount for each slot that has data, and valuesMax, valuesSum and items hold the
 * totals. The two addStatInfo methods call fillData and copy those fields into an XML element or a
 * map. getStatData reads the same fields afterwards, so it reflects only the last fillData call.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.XMLUtils;

/**
 * Статистика БГ.ИПН.Клиент трафик по кодам использования.
 * 
 */
public class ClientStatManager
{
    private Connection con;
    private int mid;
    private int items = 0;
    /**
     * Maps a slot key to its summed amount as text; a slot with no rows has no entry.
     */
    private Map<Integer, String> valuesMap = new HashMap<Integer, String>();
    /**
     * Maps a slot key to its label text; the map is sorted, so labels come out in slot order.
     */
    private SortedMap<Integer, String> labelsMap = new TreeMap<Integer, String>();
    private long valuesMax = 0;
    private long valuesSum = 0;

    public ClientStatManager( Connection con, int mid )
    {
        this.con = con;
        this.mid = mid;
    }

    /**
     * Добавляет к element информацию для создания графика и статистики трафика за выбранный период.
     *
     * @param el дополняемый элемент
     * @param cid идентификатор договора
     * @param aids список идентификаторов адресов через запятую, для которых будет браться трафик
     * @param sids список идентификаторов сырых кодов использования через запятую,
     * для которых будет браться трафик
     * @param year год
     * @param month месяц
     * @param day день
     */
    public void addStatInfo( Element el, int cid, String aids, String sids, int year, int month, int day )
    {
        try
        {
            if(sids == null || "".equals(sids))
            {
                sids = "0";
            }
            if(aids != null && "".equals(aids))
            {
                aids = null;
            }

            // A negative date part or cid returns without adding anything; year, month and day
            // then select the mode in fillData.
            if ( day < 0 || month < 0 || year < 0 || cid < 0 )
                return;

            // The stat and labels elements are added to el before fillData runs, so a failure
            // inside it leaves them in the result without values.
            Element stat = XMLUtils.newElement( el, "stat" );
            Element labels = XMLUtils.newElement( el, "labels" );

            fillData( cid, aids, sids, year, month, day );

            labels.setAttribute( "items", String.valueOf( items ) );
            for(Map.Entry<Integer, String> entry : valuesMap.entrySet())
            {
                Element item = XMLUtils.newElement( stat, "item" );
                item.setAttribute( "id", String.valueOf(entry.getKey()) );
                item.setAttribute( "value", entry.getValue() );

            }
            for(Map.Entry<Integer, String> entry : labelsMap.entrySet())
            {
                Element label = XMLUtils.newElement( labels, "label" );
                label.setAttribute( "id", String.valueOf(entry.getKey()) );
                label.setAttribute( "text", entry.getValue() );
            }
            stat.setAttribute( "max", String.valueOf( valuesMax ) );
            stat.setAttribute( "all", String.valueOf( valuesSum ) );
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Gives the same data as the XML form, but valuesMap and labelsMap are put into dataMap as the
     * manager's own map objects. A later fillData on this instance therefore clears and refills
     * what dataMap holds.
     */
    public void addStatInfo( Map<String, Object> dataMap, int cid, String aids, String sids, int year, int month, int day )
    {
        try
        {
            if(sids == null || "".equals(sids))
            {
                sids = "0";
            }
            if(aids != null && "".equals(aids))
            {
                aids = null;
            }

            if ( day < 0 || month < 0 || year < 0 || cid < 0 )
                return;

            Map<String, Object> stat = new HashMap<String, Object>();

            fillData( cid, aids, sids, year, month, day );

            dataMap.put( "items", String.valueOf( items ) );
            dataMap.put( "valuesMap", valuesMap );
            dataMap.put( "labelsMap", labelsMap );
            
            stat.put( "max", String.valueOf( valuesMax ) );
            stat.put( "all", String.valueOf( valuesSum ) );
            
            dataMap.put( "stat", stat );
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Заполняет карту valuesMap всеми значениями 
     *
     * @param cid идентификатор договора
     * @param aids список идентификаторов адресов
     * @param sids список идентификаторов сырых кодов
     * @param year год
     * @param month месяц
     * @param day день
     * @throws SQLException 
     */
    public void fillData( int cid, String aids, String sids, int year, int month, int day ) throws SQLException
    {
        // The maps are cleared before the input checks, so a call that returns early leaves them
        // empty, while valuesMax and valuesSum keep their earlier values.
        valuesMap.clear();
        labelsMap.clear();

        // в списках идентификаторов допускаются только числа через запятую
        if ( sids != null )
        {
            // Every character other than a digit, comma or minus is removed from both id lists
            // before they are pasted into the SQL text, e.g. "12, 15;x" becomes "12,15". A sid
            // list that ends up empty becomes "0".
            sids = sids.replaceAll( "[^0-9,\\-]", "" );
        }
        if ( aids != null )
        {
            aids = aids.replaceAll( "[^0-9,\\-]", "" );
        }
        
        if(sids == null || "".equals(sids))
        {
            sids = "0";
        }
        if(aids != null && "".equals(aids))
        {
            aids = null;
        }
        if ( day < 0 || month < 0 || year < 0 || cid < 0 )
            return;

        valuesMax = 0L;
        valuesSum = 0L;

        PreparedStatement ps = null;
        ResultSet rs = null;
        // The month is zero-padded to two digits because table names end in the year followed by
        // the month, e.g. mid 3 and month 5 give ipn_contract_data_3_, then the year, then 05.
        String mon = (month < 10 ? "0" + month : "" + month);

        String tableName = null;
        StringBuffer whereFilter = new StringBuffer();
        whereFilter.append(" AND sid in ( ");
        whereFilter.append(sids);
        whereFilter.append(" )");
        if(aids != null)
        {
            whereFilter.append(" AND aid IN ( ");
            whereFilter.append(aids);
            whereFilter.append(" ) ");
        }
        // Day mode: month and day are both above 0, and the chart has 24 hourly slots.
        if ( month > 0 && day > 0 )
        {
            // With addId true, hour h gets key h+1, so keys run 1..24 with texts "00".."23"; the
            // rows below use hh+1 to match.
            addItems( 0, 23, true );

            tableName = new StringBuilder().append( "ipn_contract_data_" ).append( mid ).append( "_"
                            ).append( year ).append( mon ). toString() ;
            
            // The calendar starts from the current time and only its year, month and day are
            // replaced; the SQL date bound to dt is taken from it.
            GregorianCalendar dayDate = new GregorianCalendar();
            dayDate.set(Calendar.YEAR, year);
            dayDate.set(Calendar.MONTH, month-1);
            dayDate.set(Calendar.DAY_OF_MONTH, day);
            
            StringBuilder query = new StringBuilder();
            query.append("SELECT hh, sum(amount) FROM ");
            query.append(tableName);
            query.append(" WHERE dt=? ");
            query.append(" AND cid=");
            query.append(cid);
            query.append(whereFilter.toString());
            query.append(" GROUP BY hh");
            
            // A missing month table leaves valuesMap empty, and getStatData then reports 0 for
            // every slot.
            if ( ServerUtils.tableExists( con, tableName ) )
            { 
                ps = con.prepareStatement( query.toString() );
    
                ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( dayDate ) );            
                rs = ps.executeQuery();
    
                while ( rs.next() )
                {
                    long value = (long) rs.getLong(2);
                    valuesSum += value;
                    if ( value > valuesMax ) valuesMax = value;
    
                    valuesMap.put(rs.getInt(1)+1, String.valueOf(value));
                }
            }
        }
        else if ( month > 0 && day == 0 )
        {
            tableName = new StringBuilder().append( "ipn_contract_data_" ).append( mid ).append( "_"
                            ).append( year ).append( mon ). toString() ;
            
            // Month mode (day 0): the day count comes from stepping to the first of the next month
            // and back one day, e.g. month 2 of a non-leap year gives 28. The labels then run
            // 1..28 without the +1 shift.
            Calendar date = new GregorianCalendar(year, month - 1, 1);
            date.add(Calendar.MONTH, 1);
            date.add(Calendar.DATE, -1);
            int daysInMonth = date.get(Calendar.DATE);
            
            addItems( 1, daysInMonth, false );
            
            StringBuilder query = new StringBuilder();
            query.append("SELECT dayofmonth(dt) AS dm, sum(amount) FROM ");
            query.append(tableName);
            query.append(" WHERE cid=");
            query.append(cid);
            query.append(whereFilter.toString());
            query.append(" GROUP BY dm");
            
            if ( ServerUtils.tableExists( con, tableName ) )
            { 
                ps = con.prepareStatement( query.toString() );
                rs = ps.executeQuery();
    
                while ( rs.next() )
                {
                    long value = (long) rs.getLong(2);
                    valuesSum += value;
                    if ( value > valuesMax ) valuesMax = value;
    
                    // dayofmonth is read as text and parsed, giving keys 1..31 that match the
                    // labels.
                    valuesMap.put(Integer.valueOf(rs.getString(1)), String.valueOf(value));
                }              
            }
        }
        else if ( month == 0 && day == 0 )
        {
            // Year mode (month and day both 0): twelve slots keyed 1..12, with one table queried
            // per month.
            addItems( 1, 12, false );
            
            
            
            Calendar now = new GregorianCalendar();
            Calendar date1 = new GregorianCalendar(year, 0, 1);
            // The loop visits each month whose first day is before the second of December and
            // before now. A past year therefore gets all twelve months, and the current year only
            // months already begun; later months get no entry.
            Calendar date2 = new GregorianCalendar(year, 11, 2);
            
            
            while(date1.before(date2) && date1.before(now))
            {                
                int mm = date1.get(Calendar.MONTH) + 1;
                
                tableName = new StringBuilder().append( "ipn_contract_data_" ).append( mid ).append( "_"
                    ).append( year ).append( ( mm < 10 ? "0" + mm : "" + mm ) ). toString() ;

                if ( ServerUtils.tableExists( con, tableName ) )
                {                     
                    StringBuilder query = new StringBuilder();
                    query.append("SELECT sum(amount) FROM ");
                    query.append(tableName);
                    query.append(" WHERE cid=");
                    query.append(cid);
                    query.append(whereFilter.toString());                     

                    ps = con.prepareStatement( query.toString() );
                    rs = ps.executeQuery();

                    // A sum query without GROUP BY returns one row even when nothing matches, and
                    // its NULL sum reads as 0 through getLong, so every existing table gives an
                    // entry, possibly "0".
                    if ( rs.next() )
                    {
                        long value = (long) rs.getLong(1);
                        valuesSum += value;
                        if ( value > valuesMax ) valuesMax = value;

                        valuesMap.put(mm, String.valueOf(value));
                    }
                }
                date1.add(Calendar.MONTH, 1);
            }
        }
    }
    
    /**
     * Возвращает данные для построения диаграмм.
     * 
     * @return данные для построения диаграмм
     */
    public SortedMap<Integer, Long> getStatData()
    {
        // Builds one entry per label, in key order, using 0 where valuesMap has no value for that
        // slot.
        SortedMap<Integer, Long> result = new TreeMap<Integer, Long>();
        
        for(Map.Entry<Integer, String> entry : labelsMap.entrySet())
        {
            String value = valuesMap.get(entry.getKey());
            value = value == null ? "0" : value;
            result.put(entry.getKey(), Long.valueOf(value));
        }
        
        return result;
    }

    private final void addItems(int from, int to, boolean addId)
    {
        // items is the slot count, e.g. 24 for 0..23 or 12 for 1..12.
        items = to - from + 1;

        for(int i=from; i<=to; i++)
        {
            // Label text is the unshifted i padded to two digits; addId shifts only the key.
            labelsMap.put(addId?i+1:i, i < 10 ? "0"+i : ""+i);
        }
    }
}
