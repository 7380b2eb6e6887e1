/*
 * Reads and writes rows of the per-module address range table ipn_user_range_<mid>, where each row
 * ties a 32-bit address span, a port span and an optional date window to a contract and object.
 * Every query builds its table names from mid, and every reader turns rows into AddressRange beans
 * through loadFromResultSet. Most methods print and swallow SQL errors and return an empty list,
 * null or an id of -1, while the contract lookups and the move operations throw instead.
 * checkAddress is meant to run before updateAddressRangeInfo, and substituteRange splits a stored
 * range around a replacement. moveRange and wrapRange hand a range to another contract, rewrite
 * its monthly ipn_contract_data rows and leave a memo on both contracts, after which
 * recalcAfterMove can queue recalculation tasks.
 */
package ru.seltevo.bgbilling.modules.ipn.common.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.ipn.IPNRecalculator;
import seltevo.billing.server.ipn.MaxRecalculator;
import seltevo.billing.server.ipn.bean.Iface;
import seltevo.billing.server.ipn.bean.IfaceManager;
import seltevo.billing.server.ipn.bean.RangeIface;
import seltevo.billing.server.ipn.bean.RangeIfaceManager;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;
import seltevo.billing.server.task.bean.RunTaskDataManager;
import seltevo.billing.server.util.Iter;
import seltevo.billing.server.util.MonthForRecalc;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class AddressRangeManager
{
    /**
     * Connection supplied by the caller; no method here opens or closes it, and freeConnection
     * leaves it as it is.
     */
    protected Connection con;
    /**
     * Appended to every table name, so "ipn_user_range_" plus mid selects this module's copy of
     * each table; the constructor always overwrites the -1 default.
     */
    protected int mid = -1;

    /**
     * Only stores both values; no query runs here, and every manager created later reuses this
     * same connection and mid.
     */
    public AddressRangeManager(Connection context, int mid)
    {
        this.con = context;
        this.mid = mid;
    }

    /**
     * Passes no date, no object and no mask filter, so every range of the contract comes back
     * whatever its date window, ordered by start address and then start date.
     */
    public List<AddressRange> getContractAddressRange(int cid) throws SQLException
    {
        return getContractAddressRange(cid, (Calendar) null, 0, null);
    }

    /**
     * Returns the object's ranges with no date filter; on an SQL error the trace is printed and
     * any rows read before it stay in the returned list.
     */
    public List<AddressRange> getObjectAddressRange(int objectId)
    {
        List<AddressRange> result = new ArrayList<AddressRange>();
        String query = null;
        PreparedStatement ps = null;

        try
        {
            // Ordered by start address and then start date, so the periods of one address span
            // come out next to each other.
            query = new StringBuilder("SELECT * FROM ipn_user_range_").append(mid).append(" WHERE object_id=? ORDER BY addr1, date1").toString();
            ps = con.prepareStatement(query);
            ps.setInt(1, objectId);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                AddressRange range = new AddressRange();
                result.add(range);
                // The bean is added to the list before it is filled, so a failure inside
                // loadFromResultSet leaves a partly filled entry at the end of the list.
                loadFromResultSet(rs, range);
            }
            ps.close();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;

    }

    /**
     * A single date means a point-in-time filter: passing null as dateTo makes the five-argument
     * overload take its one-date branch.
     */
    private List<AddressRange> getContractAddressRange(int cid,
                                                       Calendar date,
                                                       int objectId,
                                                       Boolean isNet) throws SQLException
    {
        return getContractAddressRange(cid, date, null, objectId, isNet);
    }

    /**
     * Converts both Dates to Calendars; with both set the query returns ranges whose window
     * overlaps [dateFrom, dateTo].
     */
    public List<AddressRange> getContractAddressRange(int cid, Date dateFrom, Date dateTo) throws SQLException
    {
        return getContractAddressRange(cid, TimeUtils.convertDateToCalendar(dateFrom), TimeUtils.convertDateToCalendar(dateTo), 0, null);
    }

    private List<AddressRange> getContractAddressRange(int cid,
                                                       Calendar dateFrom,
                                                       Calendar dateTo,
                                                       int objectId,
                                                       Boolean isNet) throws SQLException
    {
        List<AddressRange> result = new ArrayList<AddressRange>();
        String query = null;
        PreparedStatement ps = null;


        // objectId and isNet add literal text only, never placeholders, so the date parameters set
        // below always start at index 2 right after cid.
        query = new StringBuilder("SELECT * FROM ipn_user_range_").append(mid).append(" WHERE cid=? ").toString();
        // Zero or a negative objectId means any object; only a positive int is appended, so only
        // digits reach the query text here.
        if (objectId > 0)
            query = query+" AND object_id="+objectId;
        // Null keeps both kinds; true keeps rows with a non-negative mask, false keeps rows whose
        // mask is NULL or negative.
        if (isNet != null)
        {
            if (isNet)
                query = query+" AND mask >= 0 ";
            else
                query = query+" AND (mask IS NULL OR  mask < 0 )";
        }
        // One date: the range must have started by that day and not ended before it, with NULL
        // bounds treated as open. Two dates: an overlap test. If only dateTo is given, no date
        // condition is added at all.
        if (dateFrom != null && dateTo == null)
                query = query+ " AND ( date1 IS NULL OR date1<=? )  AND (date2 IS NULL OR date2>=?) ";
        else if (dateFrom != null && dateTo != null)
            query = query+" AND ( date1<=? OR date1 IS NULL OR ? IS NULL ) AND ( date2>=? OR date2 IS NULL "
                + "OR ? IS NULL )";

        query = query + " ORDER BY addr1, date1";

        ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        if (dateFrom != null && dateTo == null)
        {
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(dateFrom));
                ps.setDate(3, TimeUtils.convertCalendarToSqlDate(dateFrom));
        }
        else if (dateFrom != null && dateTo != null)
        {
            // The start bound is compared with dateTo and the end bound with dateFrom, and each
            // date is bound twice because its "? IS NULL" branch reuses it. Example: 1–31 March
            // matches a row dated 15 Feb–5 Mar, since 15 Feb ≤ 31 Mar and 5 Mar ≥ 1 Mar.
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(dateTo));
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(dateTo));
            ps.setDate(4, TimeUtils.convertCalendarToSqlDate(dateFrom));
            ps.setDate(5, TimeUtils.convertCalendarToSqlDate(dateFrom));
        }
        ResultSet rs = ps.executeQuery();
        while(rs.next())
        {
            AddressRange range = new AddressRange();
            result.add(range);
            loadFromResultSet(rs, range);
        }
        // Reached only on success; an SQLException propagates to the caller before the statement
        // is closed.
        ps.close();
        return result;
    }

    public List<AddressRange> getContractAddressRange(int cid,
                                                      Calendar date,
                                                      int objectId) throws SQLException
    {
        // Point-in-time lookup with no mask filter; a null date returns all of the contract's
        // ranges, limited to one object when objectId is positive.
        return getContractAddressRange(cid, date, objectId, null);

    }

    public List<AddressRange> getContractNets(int cid,
                                              Calendar date,
                                              int objectId) throws SQLException
    {
        // Same lookup, limited to rows with mask >= 0.
        return getContractAddressRange(cid, date, objectId, true);

    }

    public List<AddressRange> getContractRanges(int cid,
                                                Calendar date,
                                                int objectId) throws SQLException
    {
        // Same lookup, limited to rows whose mask is NULL or negative.
        return getContractAddressRange(cid, date, objectId, false);

    }

    /**
     * Created lazily by getSourceIface and then reused for the life of this manager; the three are
     * always created together, so checking rangeMan alone is enough.
     */
    private RangeIfaceManager rangeMan = null;
    private IfaceManager ifaceMan = null;
    private SourceManager sourceMan = null;

    /**
     * Builds a label such as "[S1: if1, if2; S2: if3]" from the range's interface links. A new
     * group starts whenever the source id differs from the previous link's, so grouping follows
     * the set's iteration order, and a source met again later opens a second group.
     */
    public StringBuilder getSourceIface(AddressRange arange)
    {
        if(rangeMan == null)
        {
            rangeMan = new RangeIfaceManager(con, mid);
            ifaceMan = new IfaceManager(con, mid);
            sourceMan = new SourceManager(con);
        }
        StringBuilder ifaces = new StringBuilder("[");

        Set<RangeIface> ranges = rangeMan.getAdressRangeIfaces(arange.getID());

        int id = -1;
        for(RangeIface range : ranges)
        {
            // id starts at -1, so the first link always opens a group, and "; " is written only
            // before the groups after the first.
            if(id != range.getSourceId())
            {
                if(id != -1)
                    ifaces.append("; ");
                id = range.getSourceId();

                // A missing source or interface at the start of a group leaves its title empty
                // (for example "[: ]"), while a missing interface later in a group is shown as
                // NOT_EXISTS with its number.
                Source source = sourceMan.getSource(id);
                if(source != null)
                    ifaces.append(source.getTitle());
                ifaces.append(": ");

                // Interfaces are looked up per source, so the same interface number under two
                // sources can give two different titles.
                Iface iface = ifaceMan.getIface(id, range.getIfaceId());
                if(iface != null)
                    ifaces.append(iface.getTitle());
            }
            else
            {
                ifaces.append(", ");

                Iface iface = ifaceMan.getIface(range.getSourceId(), range.getIfaceId());
                if(iface != null)
                    ifaces.append(iface.getTitle());
                else
                {
                    ifaces.append("NOT_EXISTS[").append(range.getIfaceId()).append("]");
                }
            }
        }
        ifaces.append("]");

        return ifaces;
    }

    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public AddressRange getAddressRange(int id)
    {
        AddressRange result = null;
        String query = null;
        PreparedStatement ps = null;
        try
        {
            query = new StringBuilder("SELECT * FROM ipn_user_range_").append(mid).append(" WHERE id=?").toString();
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if(rs.next())
            {
                result = new AddressRange();
                loadFromResultSet(rs, result);
            }
            ps.close();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;

    }

    /**
     * Only the range row is deleted; rows that refer to it in other tables are not touched here,
     * and errors are printed and ignored.
     */
    public void deleteContractAddressRange(int id)
    {
        String query = null;
        PreparedStatement ps = null;
        try
        {
            query = new StringBuilder("DELETE FROM ipn_user_range_").append(mid).append(" WHERE id=?").toString();
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Shared by every reader, so each select must return all fourteen columns read here. JDBC
     * getInt and getLong give 0 for SQL NULL, so a NULL mask loads as 0, even though
     * getContractRanges counts a NULL mask as a plain range.
     */
    protected void loadFromResultSet(ResultSet rs, AddressRange range) throws SQLException
    {
        range.setID(rs.getInt("id"));
        range.setContractID(rs.getInt("cid"));
        range.setObjectId(rs.getInt("object_id"));
        range.setAddr1(rs.getLong("addr1"));
        range.setAddr2(rs.getLong("addr2"));
        range.setPort1(rs.getInt("port1"));
        range.setPort2(rs.getInt("port2"));
        range.setDate1(TimeUtils.convertDateToCalendar(rs.getDate("date1")));
        range.setDate2(TimeUtils.convertDateToCalendar(rs.getDate("date2")));
        range.setComment(rs.getString("comment"));
        range.setPlanId(rs.getInt("plan_id"));
        range.setPersonalPlanId(rs.getInt("pers_plan_id"));
        range.setMask(rs.getInt("mask"));
        range.setResourceId(rs.getInt("resource_id"));
    }

    /**
     * Returns the titles of contracts whose ranges clash with the given address on the same zone
     * or interface, joined by "; "; an empty string means no clash, or a failed query. A zoneId of
     * -2 switches from a zone-wide check to one source interface.
     */
    public String checkAddress(String id, AddressRange address, int zoneId, int sourceId, int iface)
    {
        StringBuffer conflicts = new StringBuffer();
        String query = null;
        PreparedStatement ps = null;
        ContractUtils cu = new ContractUtils(con);

        try
        {
            // The inner joins through the source links and the interfaces keep only ranges
            // attached to an interface, so a range with no link is never reported.
            query = new StringBuilder("SELECT user_range.id, user_range.cid as conflict_id, addr1, addr2,"
                + " port1, port2,  date1, date2  FROM ipn_user_range_")
                .append(mid).append(" AS user_range ")
                .append(" INNER JOIN ipn_user_source_").append(mid).append(" AS user_source ")
                .append("ON user_range.id=user_source.aid ")
                .append(" INNER JOIN ipn_iface_").append(mid).append(" AS iface ")
                .append("ON user_source.source_id=iface.source_id AND user_source.iface=iface.number ").toString();
            // -2 selects the interface check; any other value, including -1, is used as a zone id.
            if(zoneId == -2)
            {
                query = new StringBuilder(query).append(" WHERE iface.source_id=? AND iface.number=?").toString();
                ps = con.prepareStatement(query);
                ps.setInt(1, sourceId);
                ps.setInt(2, iface);
            }
            else
            {
                query = new StringBuilder(query).append(" WHERE iface.zone_id=?").toString();
                ps = con.prepareStatement(query);
                ps.setInt(1, zoneId);
            }

            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                // When editing, the stored copy of the range being edited is skipped so it cannot
                // clash with itself; "new" compares against every row.
                if(!id.equals("new") && rs.getString("user_range.id").equals(id))
                    continue;

                // Both the address spans and the port spans must overlap, ends included. Example:
                // stored 10–20 with ports 0–1023 against new 20–30 with port 80 overlap at address
                // 20 and port 80, while a new span of 21–30 is skipped.
                if(address.getAddr1() > rs.getLong("addr2") ||
                   address.getAddr2() < rs.getLong("addr1") ||
                   address.getPort1() > rs.getInt("port2") ||
                   address.getPort2() < rs.getInt("port1"))
                    continue;

                java.sql.Date dbDate1 = rs.getDate("date1");
                java.sql.Date dbDate2 = rs.getDate("date2");
                Date date1 = TimeUtils.convertCalendarToDate(address.getDate1());
                Date date2 = TimeUtils.convertCalendarToDate(address.getDate2());

                // Windows clash when the stored start is before the new end and the stored end is
                // after the new start, with NULL meaning open. The comparisons are strict: a
                // stored range ending 10 May and a new one starting 10 May do not clash.
                boolean hasDateConflict = ((dbDate1 == null || date2 == null || dbDate1.before(date2)) && (dbDate2 == null || date1 == null || dbDate2.after(date1)));
                if(!hasDateConflict)
                    continue;

                int conflictCid = rs.getInt("conflict_id");
                if(conflicts.length() != 0)
                    conflicts.append("; ");

                // A title is added for each clashing row, so a contract with several clashing
                // ranges is listed several times.
                conflicts.append(cu.getContractTitle(conflictCid, false));
            }
            ps.close();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return conflicts.toString();
    }

    /**
     * "new" inserts; any other id updates the row with that parsed id. Afterwards ar holds the
     * stored id, or -1 after any exception, and callers such as substituteRange treat an id ≤ 0 as
     * failure.
     */
    public void updateAddressRangeInfo(String id, AddressRange ar)
    {
        String query = null;
        PreparedStatement ps = null;
        try
        {
            if(id.equals("new"))
            {
                query = new StringBuilder("INSERT INTO ipn_user_range_").append(mid)
                    .append(" ( addr1, addr2, port1, port2, date1, date2, comment, cid, object_id,"
                    + " plan_id, pers_plan_id, resource_id, mask ) ")
                    .append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )").toString();

                ps = con.prepareStatement(query);
            }
            else
            {
                query = new StringBuilder("UPDATE ipn_user_range_").append(mid)
                    .append(" SET addr1=?, addr2=?, port1=?, port2=?, date1=?,"
                    + "     date2=?, comment=?, cid=?, object_id=?, plan_id=?, pers_plan_id=?, ")
                    .append(" resource_id=?, mask=? WHERE id=?").toString();

                ps = con.prepareStatement(query);
                // The id goes into the fourteenth placeholder, after the thirteen column values,
                // so the insert and the update bind indexes 1–13 the same way below.
                ps.setInt(14, Utils.parseInt(id, -1)); //ID
            }

            ps.setLong(1, ar.getAddr1());
            ps.setLong(2, ar.getAddr2());
            ps.setInt(3, ar.getPort1());
            ps.setInt(4, ar.getPort2());
            ps.setDate(5, TimeUtils.convertCalendarToSqlDate(ar.getDate1()));
            ps.setDate(6, TimeUtils.convertCalendarToSqlDate(ar.getDate2()));
            ps.setString(7, ar.getComment());
            ps.setInt(8, ar.getContractID());
            ps.setInt(9, ar.getObjectId());
            ps.setInt(10, ar.getPlanId());
            ps.setInt(11, ar.getPersonalPlanId());
            ps.setInt(12, ar.getResourceId());
            ps.setInt(13, ar.getMask());

            ps.executeUpdate();
            // The generated key is read on the same connection right after the insert, before any
            // other statement runs on it.
            if(id.equals("new"))
                ar.setID(ServerUtils.lastInsertId(con));
            else
                ar.setID(Utils.parseInt(id, -1));

            ps.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // Failure is marked on the bean itself, since the method returns nothing.
            ar.setID(-1);
        }
    }

    /**
     * Returns the ranges active on the given day across all contracts, ordered by address and
     * port; a null date returns an empty list without a query.
     */
    public List<AddressRange> getAddressRangeList(Calendar date)
    {
        List<AddressRange> result = new ArrayList<AddressRange>();
        if(date == null)
        {
            return result;
        }

        try
        {
            String query = null;
            PreparedStatement ps = null;

            query = new StringBuilder("SELECT * FROM ipn_user_range_").append(mid)
                .append(" WHERE ( date1 IS NULL OR date1<=? ) AND ( date2 IS NULL OR date2>=? ) ")
                .append(" ORDER BY addr1, port1").toString();
            ps = con.prepareStatement(query);
            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));

            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                AddressRange addressRange = new AddressRange();
                loadFromResultSet(rs, addressRange);
                result.add(addressRange);
            }
            ps.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Streams every range ordered by address and port. The open statement is handed to the
     * iterator together with the result set and is not closed here; null is returned if the query
     * fails.
     */
    public Iterable<AddressRange> getAddressRangeIterable()
    {
        try
        {
            String query = null;
            PreparedStatement ps = null;

            query = new StringBuilder("SELECT * FROM ipn_user_range_").append(mid)
                .append(" ORDER BY addr1, port1").toString();
            ps = con.prepareStatement(query);

            ResultSet rs = ps.executeQuery();
            return new Iter.ResultSetIterator(rs, new Iter.LoadFromRS<AddressRange>()
            {
                @Override
                public AddressRange getFromRS(ResultSet rs) throws SQLException
                {
                    AddressRange addressRange = new AddressRange();
                    loadFromResultSet(rs, addressRange);
                    return addressRange;
                }
            }, ps);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * ifaces is a comma-separated list of "source_iface" pairs, such as "3_1,3_2", each becoming
     * "OR (t1.source_id=3 AND t1.iface=1)". It returns ranges active on date, one entry per
     * matching link row, ordered by contract, address and port, one page at a time.
     */
    public List<AddressRange> getAddressRangeListCidSort(Calendar date, String ifaces, Page page)
    {
        List<AddressRange> result = new ArrayList<AddressRange>();
        if(date == null || Utils.isBlankString(ifaces))
        {
            return result;
        }
        try
        {
            PreparedStatement ps = null;

            StringBuilder qb = new StringBuilder(120);
            qb.append("SELECT SQL_CALC_FOUND_ROWS ");
            qb.append("t2.*, source.title as source_name, iface.title as iface_name ");
            qb.append(new StringBuilder("FROM ipn_user_source_").append(mid).append(" AS t1 ").toString());
            qb.append(new StringBuilder("LEFT JOIN ipn_user_range_").append(mid).append(" AS t2 ON t1.aid=t2.id ").toString());
            qb.append("LEFT JOIN source ON t1.source_id=source.id ");
            qb.append(new StringBuilder("LEFT JOIN ipn_iface_").append(mid).append(" AS iface ").toString());
            qb.append("ON t1.iface=iface.number AND t1.source_id=iface.source_id ");
            // Starting with "1=0" lets every pair be appended the same way as "OR (...)". A pair
            // with no "_" throws inside the loop, and the method then returns an empty list.
            qb.append("WHERE (1=0 ");

            StringTokenizer st = new StringTokenizer(ifaces, ",");
            while(st.hasMoreTokens())
            {
                String pair = st.nextToken();
                String[] source_iface = pair.split("_");

                // only numeric ids go into the query text
                qb.append(new StringBuilder("OR (t1.source_id=").append(Utils.parseInt(source_iface[0], -1)).toString());
                qb.append(new StringBuilder(" AND t1.iface=").append(Utils.parseInt(source_iface[1], -1)).toString());
                qb.append(") ");
            }

            // The pairs are literal text, so the two date placeholders are always parameters 1 and
            // 2.
            qb.append(") AND ( t2.date1 IS NULL OR t2.date1<=? ) AND ( t2.date2 IS NULL OR t2.date2>=? ) ");
            qb.append("ORDER BY t2.cid, t2.addr1, t2.port1");
            // The page's limit text goes after ORDER BY, so only one page of rows is read.
            qb.append(page.getLimit());

            ps = con.prepareStatement(qb.toString());
            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));

            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                AddressRange addressRange = new AddressRange();
                loadFromResultSet(rs, addressRange);

                // Sources holds "source%iface"; a title missing from the left joins shows up as
                // the text "null".
                addressRange.setSources(new StringBuilder(String.valueOf(rs.getString("source_name"))).append("%").append(rs.getString("iface_name")).toString());

                result.add(addressRange);
            }
            // Runs right after the SQL_CALC_FOUND_ROWS select on the same connection; MySQL's
            // FOUND_ROWS() reports the total only for the last such query.
            page.processFoundRows(con);
            ps.close();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Метод для получения списка адресов, действующих в указанное время.
     *
     * @param date1 - начальная дата.
     * @param date2 - конечная дата.
     * @return - список адресов.
     */
    public List<AddressRange> getAddressRangeList(Calendar date1, Calendar date2)
    {
        // Both bounds are required; if either is null an empty list is returned without a query.
        List<AddressRange> result = new ArrayList<AddressRange>();
        if(date1 == null || date2 == null)
        {
            return result;
        }

        try
        {
            String query = null;
            PreparedStatement ps = null;

            // Overlap test: a range matches if it ends on or after date1 and starts on or before
            // date2, with NULL bounds open. Each date is bound twice, once for its IS NULL check
            // and once for the comparison. Example: 1–31 Jan matches a range from 20 Dec to 3 Jan.
            query = new StringBuilder("SELECT * FROM ipn_user_range_").append(mid)
                .append(" WHERE ( date2 IS NULL OR ? IS NULL OR ?<=date2 ) AND ")
                .append("( date1 IS NULL OR ? IS NULL OR ?>=date1 ) ").toString();
            ps = con.prepareStatement(query);
            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date1));
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date1));
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date2));
            ps.setDate(4, TimeUtils.convertCalendarToSqlDate(date2));

            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                AddressRange addressRange = new AddressRange();
                loadFromResultSet(rs, addressRange);
                result.add(addressRange);
            }
            ps.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Search with optional filters: an address when addr > -1, a non-blank comment, a port in
     * 0–65535, and either date bound. Each active filter appends its SQL and later binds its
     * values in the same order, tracked by i.
     */
    public List<AddressRange> getAddressRangeList(long addr, int port, int mask, Calendar date1,
        Calendar date2, String comment, Page page)
    {
        List<AddressRange> result = new ArrayList<AddressRange>();
        try
        {
            int i = 1; // счетчик для параметров запроса

            StringBuilder query = new StringBuilder();
            query.append("SELECT SQL_CALC_FOUND_ROWS ");
            query.append("userRange.*, source.title as source_name, iface.title as iface_name ");
            query.append("FROM ipn_user_range_");
            query.append(mid);
            query.append(new StringBuilder(" AS userRange LEFT JOIN ipn_user_source_").append(mid).append(" AS t1 ON t1.aid=userRange.id ").toString());
            query.append("LEFT JOIN source ON t1.source_id=source.id ");
            query.append(new StringBuilder("LEFT JOIN ipn_iface_").append(mid).append(" AS iface ").toString());
            query.append("ON t1.iface=iface.number AND t1.source_id=iface.source_id ");
            query.append(" WHERE 1=1 ");
            if(addr > -1)   // если указан адрес
                query.append("AND ?<=addr2 AND ( addr1<=? OR addr1&?=? ) ");

            if(Utils.notBlankString(comment))
                query.append("AND userRange.comment LIKE ?");

            if(port > -1 && port < 65536)  // если указан порт
                query.append("AND port1<=? AND ?<=port2 ");

            // date1 keeps ranges not ended before it and date2 keeps ranges started by it;
            // together they form an overlap test.
            if(date1 != null)
                query.append("AND ( isNull( userRange.date2 ) OR userRange.date2>=? ) ");

            if(date2 != null)
                query.append("AND ( isNull( userRange.date1 ) OR userRange.date1<=? ) ");

            // The left joins give one row per interface link; grouping by range id returns each
            // range once, and the query does not fix which link supplies source_name and
            // iface_name.
            query.append(" GROUP BY userRange.id ");
            query.append("ORDER BY addr1");
            query.append(page.getLimit());

            PreparedStatement ps = con.prepareStatement(query.toString());

            if(addr > -1)
            {
                ps.setLong(i++, addr);
                ps.setLong(i++, addr);
                ps.setLong(i++, ((((long)Math.pow(2, mask)) - 1) << (32 - mask)));
                ps.setLong(i++, addr);
            }
            // Wrapping in % makes LIKE match the text anywhere in the stored comment.
            if(Utils.notBlankString(comment))
                ps.setString(i++, new StringBuilder("%").append(comment).append("%").toString());
            if(port > -1 && port < 65536)
            {
                ps.setInt(i++, port);
                ps.setInt(i++, port);
            }

            if(date1 != null)
                ps.setDate(i++, TimeUtils.convertCalendarToSqlDate(date1));
            if(date2 != null)
                ps.setDate(i++, TimeUtils.convertCalendarToSqlDate(date2));

            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                AddressRange addressRange = new AddressRange();
                loadFromResultSet(rs, addressRange);
                addressRange.setSources(new StringBuilder(String.valueOf(rs.getString("source_name"))).append("%").append(rs.getString("iface_name")).toString());
                result.add(addressRange);
            }
            page.processFoundRows(con);
            ps.close();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Заменяет диапазон адресов.
     *
     * @param what - диапазон для замены.
     */
    public boolean substituteRange(AddressRange from, AddressRange what)
    {
        // Splits from around what: the parts of from outside what's addresses or ports are
        // inserted as new ranges starting on what's start date, then from is closed the day
        // before. Example: from 10–20 with ports 0–65535 and what 12–15 with port 80 give 10–11,
        // 16–20, 12–15 with ports 0–79, and 12–15 with ports 81–65535. what itself is not stored
        // here.
        boolean result = false;
        Calendar closeDate = what.getDate1();
        // Without a start date for the replacement nothing is written and false is returned.
        if(closeDate != null)
        {
            RangeIfaceManager sm = new RangeIfaceManager(con, mid);
            Set<RangeIface> sources = sm.getAdressRangeIfaces(from.getID());

            AddressRange range = null;
            List<AddressRange> ranges = new ArrayList<AddressRange>();

            // Address pieces keep from's whole port span, while port pieces take what's address
            // span, so the four pieces do not overlap.
            if(what.getAddr1() > from.getAddr1())
            {
                range = clone(from);
                range.setAddr2(what.getAddr1() - 1);
                ranges.add(range);
            }
            if(what.getAddr2() < from.getAddr2())
            {
                range = clone(from);
                range.setAddr1(what.getAddr2() + 1);
                ranges.add(range);
            }
            if(what.getPort1() > from.getPort1())
            {
                range = clone(what);
                range.setPort1(from.getPort1());
                range.setPort2(what.getPort1() - 1);
                ranges.add(range);
            }
            if(what.getPort2() < from.getPort2())
            {
                range = clone(what);
                range.setPort1(what.getPort2() + 1);
                range.setPort2(from.getPort2());
                ranges.add(range);
            }

            // Each piece takes from's comment, contract and end date and starts on what's start
            // date; clone copied only addresses and ports, so plan, mask, object and resource keep
            // whatever a new AddressRange holds.
            for(AddressRange ar: ranges)
            {
                ar.setComment(from.getComment());
                ar.setContractID(from.getContractID());
                ar.setDate1(what.getDate1());
                ar.setDate2(from.getDate2());

                updateAddressRangeInfo("new", ar);
                // A failed insert returns false at once, and pieces already inserted stay in the
                // table.
                if(ar.getID() <= 0)
                    return false;
                // Each piece gets the same interface links that from had.
                sm.updateAddressRangeIfaces(ar.getID(), sources);
            }

            // Cloned before a day is subtracted, so what's own start date is not moved. Example:
            // what starts 1 Jun, so from now ends 31 May.
            closeDate = (Calendar)closeDate.clone();
            closeDate.add(Calendar.DAY_OF_YEAR, -1);
            from.setDate2(closeDate);

            // If from started after its new end date, it has no active day left and is deleted.
            // Calendar.before returns false for a null argument, so a range with an open start is
            // updated instead.
            if(from.getDate2().before(from.getDate1()))
                deleteContractAddressRange(from.getID());
            else
                updateAddressRangeInfo(String.valueOf(from.getID()), from);
            // The delete leaves from's id as it was, while a failed update sets it to -1 and gives
            // false.
            result = from.getID() > 0;
        }
        return result;
    }

    /**
     * Returns every range with this plan_id, with no date filter and no ordering.
     */
    public List<AddressRange> getRangeListOnPlan(int planId)
    {
        List<AddressRange> result = new ArrayList<AddressRange>();
        try
        {
            String query = new StringBuilder("SELECT * FROM ipn_user_range_").append(mid)
                .append(" WHERE plan_id=?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, planId);

            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                AddressRange range = new AddressRange();
                loadFromResultSet(rs, range);
                result.add(range);
            }
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies only the address and port bounds; every other field keeps whatever a new AddressRange
     * holds.
     */
    public AddressRange clone(AddressRange ar)
    {
        AddressRange result = new AddressRange();
        result.setAddr1(ar.getAddr1());
        result.setAddr2(ar.getAddr2());
        result.setPort1(ar.getPort1());
        result.setPort2(ar.getPort2());
        return result;
    }

    /**
     * Has no body; the connection stays open and is still the caller's to close.
     */
    public void freeConnection()
    {

    }

    /**
     * Reassigns the whole range row to cidTo and objectTo, moves its monthly ipn_contract_data
     * rows, then writes the same memo to both contracts. date1 is required because the month walk
     * starts there.
     */
    public void moveRange
        (
            AddressRange range,
            int cidFrom,
            int cidTo,
            int objectTo,
            int userId
        )
        throws SQLException, BGException
    {
        if (range.getDate1() == null)
            throw new BGException("Невозможно перенести диапазон. Нет даты начала действия.");

        String tableName = new StringBuilder("ipn_user_range_").append(mid).toString();
        TableCopier tableCopier = new TableCopier(con);

        Map<String, ColumnValue> valueMap = new HashMap<String, ColumnValue>();
        valueMap.put("cid", new ColumnValue(true, cidTo));
        valueMap.put("object_id", new ColumnValue(true, objectTo));
        // Only the row with this id is updated and its id is kept, so its interface links stay
        // attached.
        tableCopier.updateColumns(tableName, valueMap, 
            new StringBuilder("id=").append(range.getID()).toString());

        moveRangeAccount(range, cidFrom, cidTo);

        ContractUtils cu = new ContractUtils(con);
        ContractMemoManager memoManager = new ContractMemoManager(con);
        ContractMemo memo = new ContractMemo();
        StringBuilder memoText = new StringBuilder(300);
        memoText.append("Адреса ").append(range.toShortString());
        memoText.append(" перенесены из договора ").append(cu.getContractTitle(cidFrom, true));
        memoText.append(" в договор ").append(cu.getContractTitle(cidTo, true));
        memo.setSubject("Перенесены адреса");
        memo.setComment(memoText.toString());
        memo.setUserId(userId);
        memo.setContractId(cidFrom);
        memoManager.updateMemo(memo);
        // Clears the id before the second save, which stores the memo for the target contract.
        memo.setId(0);
        memo.setContractId(cidTo);
        memoManager.updateMemo(memo);
    }

    /**
     * Walks month by month from the range start to its end, or to the current date for an open
     * range, moving this range's rows from cidFrom to cidTo in each month's ipn_contract_data
     * table. Months whose table does not exist are skipped.
     */
    private void moveRangeAccount(AddressRange range, int cidFrom, int cidTo) throws SQLException, BGException
    {
        Calendar date1 = range.getDate1();
        Calendar date2 = range.getDate2();
        if (date2 == null)
            date2 = new GregorianCalendar();

        TableCopier tableCopier = new TableCopier(con);

        // Cloned so that advancing the cursor does not change the range's own start date.
        Calendar dateMonth = (Calendar)date1.clone();
        while (TimeUtils.monthsDelta(dateMonth, date2) >= 0)
        {
            String ipnContractData = ServerUtils.getModuleMonthTableName("ipn_contract_data", dateMonth.getTime(), mid);
            if (ServerUtils.tableExists(con, ipnContractData))
            {
                Map<String, ColumnValue> valueMap = new HashMap<String, ColumnValue>();
                valueMap.put("cid", new ColumnValue(true, cidTo));
                valueMap.put("aid", new ColumnValue(true, range.getID()));
                // aid is set to the range's own id, so in effect only cid changes.
                tableCopier.updateColumns(ipnContractData, valueMap,
                    new StringBuilder("cid=").append(cidFrom).append(" AND aid=").append(range.getID()).toString());
            }

            dateMonth.add(Calendar.MONTH, 1);
        }
    }

    /**
     * Splits ownership at a date: the range closes on dateClose for its current contract, and a
     * copy starting on dateOpen goes to cidTo. A range already ended by dateClose is left
     * unchanged, and when dateOpen is on or before the range start the whole range moves through
     * moveRange instead.
     */
    public void wrapRange
        (
            AddressRange range,
            int cidTo,
            int objectTo,
            Date dateClose,
            Date dateOpen,
            int userId
        )            
        throws SQLException, BGException
    {
        if (range.getDate2() != null
            && TimeUtils.dateBeforeOrEq(range.getDate2(), TimeUtils.convertDateToCalendar(dateClose)))
            return;

        if (TimeUtils.dateBeforeOrEq(dateOpen, TimeUtils.convertCalendarToDate(range.getDate1())))
        {
            moveRange(range, range.getContractID(), cidTo, objectTo, userId);
            return;
        }

        if (range.getDate1() == null)
            throw new BGException("Невозможно перенести диапазон. Нет даты начала действия.");
        
        TableCopier tableCopier = new TableCopier(con);
        
        // перенесем дипазон
        Map<String, ColumnValue> valueMap = new HashMap<String, ColumnValue>();
        valueMap.put("cid", new ColumnValue(true, cidTo));
        valueMap.put("date1", new ColumnValue(true, dateOpen));
        valueMap.put("object_id", new ColumnValue(true, objectTo));
        // The copy keeps every column of the original except cid, date1 and object_id, and
        // copyRecord's result is used as the new row's id.
        int newRangeId = tableCopier.copyRecord(new StringBuilder("ipn_user_range_").append(mid).toString(), 
            new StringBuilder("id=").append(range.getID()).toString(), 
            valueMap);
        
        // The original is closed both in the table and in the passed bean, so the later steps see
        // the new end date.
        tableCopier.updateColumn(new StringBuilder("ipn_user_range_").append(mid).toString(), "date2", 
            TimeUtils.formatSQLDate(dateClose),
            new StringBuilder("id=").append(range.getID()).toString());
        range.setDate2(TimeUtils.convertDateToCalendar(dateClose));        

        // Reloaded from the table so rangeTo carries the copy's id, contract and dates, which
        // wrapRangeAccount needs.
        AddressRange rangeTo = getAddressRange(newRangeId);
        
        //перенесем алиасы
        String aliasTable = new StringBuilder("ipn_user_source_").append(mid).toString();
        valueMap.clear();
        valueMap.put("aid", new ColumnValue(true, newRangeId));
        // Every link row of the old range is copied to point at the new id, and the old links
        // remain.
        tableCopier.copyRecord(aliasTable, new StringBuilder("aid=").append(range.getID()).toString(), 
                   valueMap);
        
        //создадим записи об этом                
        ContractUtils cu = new ContractUtils(con);
        ContractMemoManager memoManager = new ContractMemoManager(con);
        ContractMemo memo = new ContractMemo();
        StringBuilder memoText = new StringBuilder(300);
        memoText.append("Адреса ").append(range.toShortString());
        memoText.append(" перенесены из договора ").append(cu.getContractTitle(range.getContractID(), true));
        memoText.append(" в договор ").append(cu.getContractTitle(cidTo, true));
        memoText.append(" с даты ").append(TimeUtils.formatDate(dateOpen));
        memo.setSubject("Перенесены адреса с даты");
        memo.setComment(memoText.toString());
        memo.setUserId(userId);
        memo.setContractId(range.getContractID());
        memoManager.updateMemo(memo);
        // Clears the id before saving the memo again for the receiving contract.
        memo.setId(0);
        memo.setContractId(cidTo);
        memoManager.updateMemo(memo);

        //перенесем лицевые счета
        wrapRangeAccount(range, rangeTo);
    }

    /**
     * Проводит перерасчет после переноса адресов за переданные месяцы.
     * 
     * @param months - месяца для пересчета.
     * @param cidFrom - идентификатор договора донора.
     * @param cidTo - идентификатор договора реципиента.
     */
    public void recalcAfterMove(MonthForRecalc months, int cidFrom, int cidTo)
    {
        // For each month, queues a max recalculation and then an IPN recalculation, both limited
        // to the two contracts passed as "cidFrom,cidTo".
        RunTaskDataManager runManager = new RunTaskDataManager(con);
        for (Calendar month : months.getMonths())
        {
            runManager.addTask(new MaxRecalculator(mid, month, null, cidFrom + "," + cidTo));
            runManager.addTask(new IPNRecalculator(mid, month, null, cidFrom + "," + cidTo,
                "Изменение диапазонов адресов"));
        }
    }

    /**
     * Moves rows dated on or after the new range's start from the old contract and range id to the
     * new ones. It walks month by month up to the new range's end, or the current date when that
     * end is open, so rows before the split stay with the old range.
     */
    private void wrapRangeAccount(AddressRange rangeFrom, AddressRange rangeTo) throws SQLException
    {
        Calendar date1 = rangeTo.getDate1();
        Calendar date2 = rangeTo.getDate2();
        if (date2 == null)
            date2 = new GregorianCalendar();

        TableCopier tableCopier = new TableCopier(con);

        Calendar dateMonth = (Calendar)date1.clone();
        while (TimeUtils.monthsDelta(dateMonth, date2) >= 0)
        {
            String ipnContractData = ServerUtils.getModuleMonthTableName("ipn_contract_data", dateMonth.getTime(), mid);
            if (ServerUtils.tableExists(con, ipnContractData))
            {
                Map<String, ColumnValue> valueMap = new HashMap<String, ColumnValue>();
                valueMap.put("cid", new ColumnValue(true, rangeTo.getContractID()));
                valueMap.put("aid", new ColumnValue(true, rangeTo.getID()));
                // The dt condition matters in the first month, where rows dated before the copy's
                // start still belong to the old range.
                tableCopier.updateColumns(ipnContractData, valueMap,
                    new StringBuilder("cid=").append(rangeFrom.getContractID()).append(" AND aid=")
                    .append(rangeFrom.getID())
                    .append(" AND dt>='").append(TimeUtils.formatSQLDate(rangeTo.getDate1())).append("'").toString());
            }

            dateMonth.add(Calendar.MONTH, 1);
        }
    }
}
