/*
 * Reads and writes address-and-port ranges with validity dates in the per-module table
 * ipn_user_range_<mid>. The module id and connection come from the constructor and are shared by
 * every method. Each row reader builds a SELECT, binds its parameters and maps rows into
 * AddressRange through loadFromResultSet. Writes go through updateAddressRangeInfo, which inserts
 * when the id is "new" and updates otherwise, and through deleteContractAddressRange.
 * substituteRange, moveRange and wrapRange combine these with TableCopier to split, reassign or
 * copy a range between contracts, moving accounting rows in the monthly ipn_contract_data tables
 * and writing a memo to both contracts; recalcAfterMove queues recalculation tasks for chosen
 * months. Many readers catch exceptions, print them and return what was read so far, while others
 * propagate SQLException.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractMemo;
import seltevo.billing.server.contract.bean.ContractMemoManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.ipn.IPNRecalculator;
import seltevo.billing.server.ipn.MaxRecalculator;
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

/**
 * Менеджер для работы с диапазонами адресов
 */
@Deprecated
public class AddressRangeManager
{
	/**
	 * Shared by every query; nothing here opens or closes it, so the caller owns its lifecycle and
	 * transaction state.
	 */
	protected Connection con;
	/**
	 * Appended to every table name (ipn_user_range_, ipn_user_source_, ipn_iface_, monthly
	 * ipn_contract_data), so one instance only ever touches one module's tables; the -1 default is
	 * always overwritten by the constructor.
	 */
	protected int mid = -1;
	public AddressRangeManager(Connection con, int mid)
	{
		this.con = con;
		this.mid = mid;
	}
	
	/**
	 * All ranges of the contract with no date, object or mask filter: null date, objectId 0 (which
	 * disables the object clause) and null isNet.
	 */
	public List<AddressRange> getContractAddressRange(int cid) throws SQLException {
		return getContractAddressRange(cid, null, 0, null);
	}

	/**
	 * Ranges bound to one object, ordered by start address then start date; on any exception the
	 * stack trace is printed and the rows read so far (possibly none) are returned.
	 */
	public List<AddressRange> getObjectAddressRange(int objectId)
	{
		List<AddressRange> result = new ArrayList<AddressRange>();
		String query = null;
		PreparedStatement ps = null;
		try {
			query = new StringBuilder("SELECT * FROM ipn_user_range_").append(mid).
					append(" WHERE object_id=? ").
					append("ORDER BY addr1, date1").toString();
			ps = con.prepareStatement(query);
			ps.setInt(1, objectId);
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				AddressRange range = new AddressRange();
				result.add(range);
				loadFromResultSet(rs, range);
			}
			ps.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Single-date form: passing a null dateTo selects the "active on one day" branch of the query
	 * below.
	 */
	private List<AddressRange> getContractAddressRange(int cid, Calendar date, int objectId, Boolean isNet) throws SQLException {
		return getContractAddressRange(cid, date, null, objectId, isNet);
	}
	
	/**
	 * Возвращает список адресов по договору, действующих в заданный интервал
	 * @param cid
	 * @param dateFrom дата начала интервала
	 * @param dateTo дата конца интервала
	 * @return все диапазоны адресов, действующие в заданный интервал по договору
	 * @throws SQLException
	 */
	public List<AddressRange> getContractAddressRange(int cid, Date dateFrom, Date dateTo) throws SQLException
	{
		// Converts both Date bounds to Calendar and delegates with objectId 0 and isNet null, so
		// only contract and dates filter the rows.
		return getContractAddressRange(cid,
				TimeUtils.convertDateToCalendar(dateFrom),
				TimeUtils.convertDateToCalendar(dateTo),
				0, null);
	}

	/**
	 * The query text grows by branch, and the binding block further down repeats the same
	 * conditions, so both must change together or parameter indexes shift. When dateFrom is null
	 * no date clause is added at all, whatever dateTo holds.
	 */
	private List<AddressRange> getContractAddressRange(int cid, Calendar dateFrom, Calendar dateTo, int objectId, Boolean isNet)
			throws SQLException
	{
		List<AddressRange> result = new ArrayList<AddressRange>();
		String query = null;
		PreparedStatement ps = null;
		query = new StringBuilder("SELECT * FROM ipn_user_range_").append(mid).
		  append(" WHERE cid=? ").toString();
		if(objectId > 0)
		{
			// Only a positive objectId filters; 0 or negative returns ranges of every object of
			// the contract.
			query +=" AND object_id="+objectId;
		}

        // true keeps rows with a non-negative mask (used by getContractNets), false keeps rows
        // whose mask is NULL or negative (getContractRanges), null applies no mask filter.
        if (isNet != null) {
            if (isNet) {
                query += " AND mask >= 0 ";
            } else {
                query += " AND (mask IS NULL OR  mask < 0 )";
            }
        }

		// A range is active on the day when it starts no later than it and ends no earlier than
		// it; a NULL date1 or date2 counts as open on that side.
		if(dateFrom!=null && dateTo==null) {
		query += " AND (" +
				" date1 IS NULL OR date1<=?" +
				" ) " +
				" AND (date2 IS NULL OR date2>=?) " ;
		}
		else if(dateFrom!=null && dateTo!=null) {
			// Interval overlap: the range starts no later than dateTo and ends no earlier than
			// dateFrom. In this branch both bounds are non-null, so the "? IS NULL" arms are bound
			// to real dates and do not match.
			query += " AND ( " +
			" date1<=? OR date1 IS NULL OR ? IS NULL" +
			" ) " +
			" AND ( date2>=? OR date2 IS NULL OR ? IS NULL )";
		}
		query += " ORDER BY addr1, date1";
			ps = con.prepareStatement(query);
			// cid is always placeholder 1. The single-date branch binds the same day twice; the
			// interval branch binds dateTo to 2 and 3 (the date1 test) and dateFrom to 4 and 5
			// (the date2 test).
			ps.setInt(1, cid);
			if(dateFrom!=null && dateTo==null) {
			 ps.setDate(2, TimeUtils.convertCalendarToSqlDate(dateFrom));
			 ps.setDate(3, TimeUtils.convertCalendarToSqlDate(dateFrom));}
			else if(dateFrom!=null && dateTo!=null) {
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
			ps.close();

		return result;
	}
	
	
	/**
	 * Возвращает список адресов по договору, у которых дата date1 меньше date и
	 * дата date2 пустая или больше date
	 * @param cid
	 * @param date дата, для которой выбираются подходящие диапазоны
	 * @return все диапазоны адресов по договору, действующие на дату
	 * @throws SQLException
	 */	
	public List<AddressRange> getContractAddressRange(int cid, Calendar date, int objectId) throws SQLException 
	{
		// Ranges active on the given day, optionally restricted to one object, with no mask
		// filter.
		return getContractAddressRange(cid, date, objectId, null);
	}

	public List<AddressRange> getContractNets(int cid, Calendar date, int objectId) throws SQLException
	{
		// Same as above but only rows with a non-negative mask.
		return getContractAddressRange(cid, date, objectId, true);
	}

	public List<AddressRange> getContractRanges(int cid, Calendar date, int objectId) throws SQLException
	{
		// Same as above but only rows whose mask is NULL or negative.
		return getContractAddressRange(cid, date, objectId, false);
	}
	
	/**
	 * Created together on the first getSourceIface call and kept for the instance's life, so the
	 * single null check on rangeMan covers all three.
	 */
	private RangeIfaceManager rangeMan = null;
	private IfaceManager ifaceMan = null;
	private SourceManager sourceMan = null;
	
	/**
	 * Builds text such as "[S1: i10, i11; S2: i5]" from links (1,10),(1,11),(2,5): a new source id
	 * opens a group with "; ", the same id continues it with ", ". Grouping only merges
	 * consecutive links, so a source seen again later starts a second group. A missing source
	 * title leaves just ": ", a missing first interface leaves a blank, a missing later one prints
	 * NOT_EXISTS[number].
	 */
	public StringBuilder getSourceIface(AddressRange arange)
	{
		if(rangeMan==null)
		{
			rangeMan = new RangeIfaceManager(con, mid);
			ifaceMan = new IfaceManager(con, mid);
			sourceMan = new SourceManager(con);
		}
		
		StringBuilder ifaces = new StringBuilder("[");
		Set<RangeIface> ranges = rangeMan.getAdressRangeIfaces(arange.getID());
		// -1 marks "no group opened yet", which also suppresses the leading "; ".
		int id = -1;
		for (RangeIface range : ranges) {
			if (id != range.getSourceId()) {
				if (id != -1)
					ifaces.append("; ");
				id = range.getSourceId();
				Source source = sourceMan.getSource(id);
				if (source != null)
					ifaces.append(source.getTitle());
				ifaces.append(": ");
				Iface iface = ifaceMan.getIface(id, range.getIfaceId());
				if (iface != null)
					ifaces.append(iface.getTitle());
			} else {
				ifaces.append(", ");
				Iface iface = ifaceMan.getIface(range.getSourceId(), range.getIfaceId());
				if (iface != null) {
					ifaces.append(iface.getTitle());
				} else {
					ifaces.append("NOT_EXISTS[");
					ifaces.append(range.getIfaceId());
					ifaces.append("]");
				}
			} 
		}
		
		ifaces.append("]");
		return ifaces;
	}
	
	/**
	 * Returns null when no row has the id or when the query fails.
	 */
	public AddressRange getAddressRange(int id)
	{
		AddressRange result = null;
		String query = null;
		PreparedStatement ps = null;
		try {
			query = new StringBuilder("SELECT * FROM ipn_user_range_").append(mid).
					append(" WHERE id=?").toString();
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
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Removes only the row in the range table; rows elsewhere that refer to it by aid are not
	 * touched here. Errors are printed, not thrown.
	 */
	public void deleteContractAddressRange(int id)
	{
		String query = null;
		PreparedStatement ps = null;
		try {
			query = new StringBuilder("DELETE FROM ipn_user_range_").append(mid).
					append(" WHERE id=?").toString();
			ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
			ps.close();
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The one column-to-field mapping used by every row reader, so each query feeding it must
	 * return all these columns (they select * or t2.*). Per JDBC, getInt on a NULL column gives 0,
	 * so a NULL mask, object, plan or resource loads as 0.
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
	 * Returns the "; "-separated titles of contracts whose ranges overlap the given one in
	 * addresses, ports and dates among ranges linked to interfaces of zoneId, or of one source and
	 * interface when zoneId is -2. An empty string means no conflict. With id "new" every row is
	 * compared; otherwise the range's own row is skipped by matching id.
	 */
	public String checkAddress(String id, AddressRange address, int zoneId, int sourceId, int iface)
	{
		StringBuffer conflicts = new StringBuffer();
		String query = null;
		PreparedStatement ps = null;
		ContractUtils cu = new ContractUtils(con);
		try
		{
			query = new StringBuilder("SELECT user_range.id, user_range.cid as conflict_id, addr1, addr2, port1, port2, ").
					append(" date1, date2 ").
					append(" FROM ipn_user_range_").append(mid).append(" AS user_range ").
					append(" INNER JOIN ipn_user_source_").append(mid).append(" AS user_source ON user_range.id=user_source.aid ").
					append(" INNER JOIN ipn_iface_").append(mid).append(" AS iface ON user_source.source_id=iface.source_id AND user_source.iface=iface.number ").
					toString();
			// -2: check by source and interface instead of zone
			if(zoneId==-2)
			{
				query += " WHERE iface.source_id=? AND iface.number=?";
				ps = con.prepareStatement(query);
				ps.setInt(1, sourceId);
				ps.setInt(2, iface);
			}
			else
			{
				query += " WHERE iface.zone_id=?";
				ps = con.prepareStatement(query);
				ps.setInt(1, zoneId);
			}
			ResultSet rs = ps.executeQuery();
			while(rs.next())
			{
				// Closed-interval overlap on both axes: addresses [10,20] and [20,30] overlap at
				// 20, while [10,19] and [20,30] do not; ports use the same test.
				if((id.equals("new") || !rs.getString("user_range.id").equals(id)) &&
						address.getAddr1()<=rs.getLong("addr2") &&
						address.getAddr2()>=rs.getLong("addr1") &&
						address.getPort1()<=rs.getInt("port2") &&
						address.getPort2()>=rs.getInt("port1")
						)
				{
					java.sql.Date dbDate1 = rs.getDate("date1");
					java.sql.Date dbDate2 = rs.getDate("date2");
					
					Date date1 = TimeUtils.convertCalendarToDate(address.getDate1());
					Date date2 = TimeUtils.convertCalendarToDate(address.getDate2());
					// NULL dates are unbounded, but the comparisons are strict: an existing range
					// ending on the day the new one starts, or starting on the day it ends, does
					// not conflict because after and before both return false on equal days.
					boolean hasDateConflict =
							(dbDate1==null || date2==null || dbDate1.before(date2)) &&
							(dbDate2==null || date1==null || dbDate2.after(date1));
					if(hasDateConflict)
					{
						int conflictCid = rs.getInt("conflict_id");
						if(conflicts.length()!=0) conflicts.append("; ");
						// Each matching row appends, and the join yields one row per interface
						// link, so the same contract title can appear more than once.
						conflicts.append(cu.getContractTitle(conflictCid, false));
					}
				}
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
	 * Statement parameters 1 to 13 are shared by the INSERT and UPDATE, and only the UPDATE has a
	 * 14th for the row id. Afterwards ar carries the generated id or the parsed one (-1 if id is
	 * not a number). Any failure is rethrown as a RuntimeException.
	 */
	public void updateAddressRangeInfo(String id, AddressRange ar)
	{
		String query = null;
		PreparedStatement ps = null;
		try {
			if (id.equals("new"))
			{
				query = new StringBuilder("INSERT INTO ipn_user_range_").append(mid).
						append(" ( addr1, addr2, port1, port2, date1, date2, comment, cid, object_id, plan_id, pers_plan_id, resource_id, mask ) ").
						append(" VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )").toString();
				ps = con.prepareStatement(query);
			} 
			else
			{
				query = new StringBuilder("UPDATE ipn_user_range_").append(mid).
						append(" SET addr1=?, addr2=?, port1=?, port2=?, date1=?, date2=?, comment=?, cid=?, object_id=?, plan_id=?, pers_plan_id=?, ").
						append(" resource_id=?, mask=? ").
						append(" WHERE id=?").toString();
				ps = con.prepareStatement(query);
				ps.setInt(14, Utils.parseInt(id, -1));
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
			// The generated key is read from the same connection immediately after the insert,
			// before any other insert on it.
			if (id.equals("new"))
				ar.setID(ServerUtils.lastInsertId(con));
			else
				ar.setID(Utils.parseInt(id, -1));
			ps.close();
		}
		catch (Exception ex)	{
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Ranges active on the given day, ordered by address then port; a null date returns an empty
	 * list without querying.
	 */
	public List<AddressRange> getAddressRangeList(Calendar date)
	{
		List<AddressRange> result = new ArrayList<AddressRange>();
		if(date==null) return result;
		try
		{
			String query = null;
			PreparedStatement ps = null;
			query = new StringBuilder("SELECT * FROM ipn_user_range_").append(mid).
					append(" WHERE ( date1 IS NULL OR date1<=? ) AND ( date2 IS NULL OR date2>=? ) ").
					append(" ORDER BY addr1, port1").toString();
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
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Rows are mapped lazily while iterating; the statement is handed to the iterator with the
	 * open result set instead of being closed here. Returns null when the query fails, so callers
	 * must check.
	 */
	public Iterable<AddressRange> getAddressRangeIterable() {
		try {
			String query = null;
			PreparedStatement ps = null;
			query = new StringBuilder("SELECT * FROM ipn_user_range_").append(mid).
					append(" ORDER BY addr1, port1").toString();
			ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			return new Iter.ResultSetIterator<AddressRange>(rs, new Iter.LoadFromRS<AddressRange>() {
				@Override
				public AddressRange getFromRS(ResultSet rs) throws SQLException {
					AddressRange addressRange = new AddressRange();
					loadFromResultSet(rs, addressRange);
					return addressRange;
				}
			}, ps);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	
	/**
	 * ifaces is a comma list of source_iface pairs, e.g. "3_1,3_2" gives WHERE (1=0 OR
	 * (t1.source_id=3 AND t1.iface=1) OR (t1.source_id=3 AND t1.iface=2) ). Starting with 1=0 lets
	 * every pair be prefixed by OR. Both parts go through Integer.parseInt, so a malformed pair
	 * throws, is printed, and an empty list returns. A null date or blank ifaces returns empty at
	 * once.
	 */
	public List<AddressRange> getAddressRangeListCidSort(Calendar date, String ifaces, Page page)
	{
		List<AddressRange> result = new ArrayList<AddressRange>();
		if(date==null || Utils.isBlankString(ifaces)) return result;
		try
		{
			PreparedStatement ps = null;
			StringBuilder qb = new StringBuilder(120);
			// SQL_CALC_FOUND_ROWS lets page.processFoundRows read the total row count ignoring the
			// limit; it has to run after this query on the same connection.
			qb.append("SELECT SQL_CALC_FOUND_ROWS ");
			qb.append("t2.*, source.title as source_name, iface.title as iface_name ");
			qb.append(new StringBuilder("FROM ipn_user_source_").append(mid).append(" AS t1 ").toString());
			
			qb.append(new StringBuilder("LEFT JOIN ipn_user_range_").append(mid).append(" AS t2 ON t1.aid=t2.id ").toString());
			qb.append("LEFT JOIN source ON t1.source_id=source.id ");
			qb.append(new StringBuilder("LEFT JOIN ipn_iface_").append(mid).append(" AS iface ").toString());
			qb.append("ON t1.iface=iface.number AND t1.source_id=iface.source_id ");
			qb.append("WHERE (1=0 ");
			StringTokenizer st = new StringTokenizer(ifaces, ",");
			while(st.hasMoreTokens())
			{
				String pair = st.nextToken();
				String[] source_iface = pair.split("_");
				qb.append(new StringBuilder("OR (t1.source_id=").append(Integer.parseInt(source_iface[0].trim())).toString()); 
				qb.append(new StringBuilder(" AND t1.iface=").append(Integer.parseInt(source_iface[1].trim())).toString());
				qb.append(") ");
			}
			qb.append(") AND ( t2.date1 IS NULL OR t2.date1<=? ) AND ( t2.date2 IS NULL OR t2.date2>=? ) ");
			qb.append("ORDER BY t2.cid, t2.addr1, t2.port1");
			qb.append(page.getLimit());
			ps = con.prepareStatement(qb.toString());
			ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
			ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));
			ResultSet rs = ps.executeQuery();
			// One result row per interface link, so a range linked to several requested interfaces
			// appears once per link.
			while(rs.next())
			{
				AddressRange addressRange = new AddressRange();
				loadFromResultSet(rs, addressRange);
				// Stored as "source%iface"; a missing source or interface title becomes the text
				// "null" on that side.
				addressRange.setSources(new StringBuilder(String.valueOf(rs.getString("source_name"))).append("%")
						.append(rs.getString("iface_name")).toString());
				result.add(addressRange);
			}
			page.processFoundRows(con);
			ps.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Возвращает диапазоны адресов, действующие в интервале с date1 по date2 включительно
	 * @param date1
	 * @param date2
	 */
	public List<AddressRange> getAddressRangeList(Calendar date1, Calendar date2)
	{
		List<AddressRange> result = new ArrayList<AddressRange>();
		if(date1==null || date2==null) return result;
		try
		{
			String query = null;
			PreparedStatement ps = null;
			query = new StringBuilder("SELECT * FROM ipn_user_range_").append(mid).
					append(" WHERE ( date2 IS NULL OR ? IS NULL OR ?<=date2 ) AND ").
					append("( date1 IS NULL OR ? IS NULL OR ?>=date1 ) ").toString();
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
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Optional filters: addr above -1, non-blank comment, port within 0 to 65535, and each
	 * non-null date. The counter i numbers placeholders in the order the clauses are appended, so
	 * the clause block and the binding block must keep the same order and the same conditions.
	 */
	public List<AddressRange> getAddressRangeList(long addr, int port, int mask, Calendar date1, Calendar date2,
            String comment, Page page)
    {
		List<AddressRange> result = new ArrayList<AddressRange>();
		try {
			int i = 1;
            StringBuilder query = new StringBuilder();
            query.append("SELECT SQL_CALC_FOUND_ROWS ");
			query.append("t2.*, source.title as source_name, iface.title as iface_name ");
			query.append("FROM ipn_user_range_");
			query.append(mid);
			query.append(new StringBuilder(" AS t2 LEFT JOIN ipn_user_source_").append(mid).
					append(" AS t1 ON t1.aid=t2.id ").toString());
			query.append("LEFT JOIN source ON t1.source_id=source.id ");
            query.append(new StringBuilder("LEFT JOIN ipn_iface_").append(mid).append(" AS iface ").toString());
			query.append("ON t1.iface=iface.number AND t1.source_id=iface.source_id ");
            query.append(" WHERE 1=1 ");
            if( addr > -1 )
                query.append("AND ?<=addr2 AND ( addr1<=? OR addr1&?=? ) ");
            if (Utils.notBlankString(comment)) {
                query.append("AND comment LIKE ?");
            }
            if( (port > -1) && (port < 65536) )
                query.append("AND port1<=? AND ?<=port2 ");
            // date1 is the lower bound and tests the row's date2, date2 is the upper bound and
            // tests date1, so rows overlapping the period are kept.
            if(date1!=null)
                query.append("AND ( isNull( date2 ) OR date2>=? ) ");
            if(date2!=null)
                query.append("AND ( isNull( date1 ) OR date1<=? ) ");
            query.append("ORDER BY addr1");
            query.append(page.getLimit());
            PreparedStatement ps = con.prepareStatement(query.toString());
            if( addr > -1 ) {
                ps.setLong(i++, addr);
                ps.setLong(i++, addr);
                // Prefix mask from a bit count: for 24, 2^24-1 = 0xFFFFFF shifted left 8 gives
                // 0xFFFFFF00; for 32 the shift is 0 and all 32 bits are set.
                ps.setLong(i++, ((long) Math.pow(2, mask) - 1) << (32-mask));
                ps.setLong(i++, addr);
            }
            if(Utils.notBlankString(comment)){
                ps.setString(i++, "%"+comment+"%");
            }
            if ( (port > -1) && (port < 65536) ) {
                ps.setInt(i++, port);
                ps.setInt(i++, port);
            }
            if(date1!=null)
                ps.setDate(i++, TimeUtils.convertCalendarToSqlDate(date1));
            if(date2!=null)
                ps.setDate(i++, TimeUtils.convertCalendarToSqlDate(date2));
            ResultSet rs = ps.executeQuery();
            while(rs.next()) {
            	AddressRange addressRange = new AddressRange();
            	loadFromResultSet(rs, addressRange);
                addressRange.setSources(new StringBuilder(String.valueOf(rs.getString("source_name"))).append("%").append(rs.getString("iface_name")).toString());
                result.add(addressRange);
            }
            page.processFoundRows(con);
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

	/**
	 * Заменяет диапазон адреса на другие путём закрытия его дат и проставления
	 * дат другим диапазонам
	 */
	public boolean substituteRange(AddressRange from, AddressRange what)
	{
		boolean result = false;
		Calendar closeDate = what.getDate1();
		if(closeDate!=null)
		{
			RangeIfaceManager sm = new RangeIfaceManager(con, mid);
			Set<RangeIface> sources = sm.getAdressRangeIfaces(from.getID());
			AddressRange range = null;
			List<AddressRange> ranges = new ArrayList<AddressRange>();
			if(what.getAddr1()>from.getAddr1())
			{
				range = clone(from);
				range.setAddr2(what.getAddr1()-1);
				ranges.add(range);
			}
			if(what.getAddr2()<from.getAddr2())
			{
				range = clone(from);
				range.setAddr1(what.getAddr2()+1);
				ranges.add(range);
			}
			if(what.getPort1()>from.getPort1())
			{
				range = clone(what);
				range.setPort1(from.getPort1());
				range.setPort2(what.getPort1()-1);
				ranges.add(range);
			}
			if(what.getPort2()<from.getPort2())
			{
				range = clone(what);
				range.setPort1(what.getPort2()+1);
				range.setPort2(from.getPort2());
				ranges.add(range);
			}
			// Only addresses, ports, comment, contract and dates are set on each piece; other
			// fields keep whatever a new AddressRange holds.
			for(AddressRange ar : ranges)
			{
				ar.setComment(from.getComment());
				ar.setContractID(from.getContractID());
				ar.setDate1(what.getDate1());
				ar.setDate2(from.getDate2());
				updateAddressRangeInfo("new", ar);
				sm.updateAddressRangeIfaces(ar.getID(), sources);
			}
			// closeDate is the same object what.getDate1() returns, so it is cloned before
			// stepping back a day to leave what's start date unchanged.
			closeDate = (Calendar)closeDate.clone();
			closeDate.add(Calendar.DAY_OF_YEAR, -1);
			from.setDate2(closeDate);
			// If the close day falls before from's start, the range would have no valid days and
			// is deleted; with a null date1, Calendar.before returns false, so the row is updated.
			if(from.getDate2().before(from.getDate1()))
				deleteContractAddressRange(from.getID());
			else
				updateAddressRangeInfo(String.valueOf(from.getID()), from);
			result = true;
		}
		return result;
	}

	/**
	 * All ranges on the plan, regardless of dates; errors are printed and the rows read so far are
	 * returned.
	 */
	public List<AddressRange> getRangeListOnPlan(int planId)
	{
		List<AddressRange> result = new ArrayList<AddressRange>();
		try
		{
			String query = new StringBuilder("SELECT * FROM ipn_user_range_").
					append(mid).append(" WHERE plan_id=?").toString();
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
	 * Copies only the address and port bounds; id, dates, contract, comment and other fields are
	 * not carried over.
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
	
	
	public void freeConnection() {
		
	}
	
	/**
	 * Метод переносит диапазон с момента range.Date1 по момент range.Date2
	 * в другой договор.
	 * Если range.Date2 отсутствует, то переносит до настоящего момента.
	 * @param range диапазон для переноса
	 * @param cidFrom идентификатор контракта источника
	 * @param cidTo идентификатор контракта приемника
	 * @param userId
	 * @throws SQLException
	 * @throws BaseException
	 */
	public void moveRange(AddressRange range, int cidFrom, int cidTo, int objectTo, int userId) 
			throws SQLException, BaseException
	{
		// Accounting rows are walked month by month from the start date, so a range without one
		// cannot be moved.
		if(range.getDate1()==null) throw new BaseException("Невозможно перенести диапазон. Нет даты начала действия.");
		
		String tableName = new StringBuilder("ipn_user_range_").append(mid).toString();
		TableCopier tableCopier = new TableCopier(con);
		Map<String, ColumnValue> valueMap = new HashMap<String, ColumnValue>();
		
		valueMap.put("cid", new ColumnValue(true, cidTo));
		valueMap.put("object_id", new ColumnValue(true, objectTo));
		tableCopier.updateColumns(tableName, valueMap, new StringBuilder("id=").
				append(range.getID()).toString());
		
		moveRangeAccount(range, cidFrom, cidTo);
		
		ContractUtils cu = new ContractUtils(con);
		ContractMemoManager memoManager = new ContractMemoManager(con);
		ContractMemo memo = new ContractMemo();
		StringBuilder memoText = new StringBuilder(300);
		memoText.append("Адреса ");
		memoText.append(range.toShortString());
		memoText.append(" перенесены из договора ");
		memoText.append(cu.getContractTitle(cidFrom, true));
		memoText.append(" в договор ");
		memoText.append(cu.getContractTitle(cidTo, true));
		memo.setSubject("Перенесены адреса");
		memo.setComment(memoText.toString());
		memo.setUserId(userId);
		memo.setContractId(cidFrom);
		memoManager.updateMemo(memo);
		memo.setId(0);
		memo.setContractId(cidTo);
		memoManager.updateMemo(memo);
	
	}

	/**
	 * Walks month tables from date1's month, one month at a time, while TimeUtils.monthsDelta to
	 * date2 stays non-negative (date2 is today for an open-ended range). In each existing
	 * ipn_contract_data table for the month, it rewrites cid from cidFrom to cidTo for this
	 * range's rows; months without a table are skipped.
	 */
	private void moveRangeAccount(AddressRange range, int cidFrom, int cidTo)
			throws SQLException, BaseException 
	{
		Calendar date1 =  range.getDate1();
		Calendar date2 =  range.getDate2();
		if(date2==null) date2 = new GregorianCalendar();
		TableCopier tableCopier = new TableCopier(con);		

		// перемещаем данные начислений по диапазону по договору до даты закрытия
		Calendar dateMonth = (Calendar) date1.clone();
		while (TimeUtils.monthsDelta(dateMonth, date2) >= 0)
		{
			String ipnContractData = ServerUtils.getModuleMonthTableName("ipn_contract_data",
					dateMonth.getTime(), mid);
			if (ServerUtils.tableExists(con, ipnContractData))
			{
				Map<String, ColumnValue> valueMap = new HashMap<String, ColumnValue>();
				valueMap.put("cid", new ColumnValue(true, cidTo));
				valueMap.put("aid", new ColumnValue(true, range.getID()));
				tableCopier.updateColumns(
						ipnContractData,
						valueMap,
						new StringBuilder("cid=").append(cidFrom)
								.append(" AND aid=").append(range.getID()).toString());
			}
			dateMonth.add(Calendar.MONTH, 1);
		}
	}
	
	/**
	 * Метод обрамления диапазона на дату.
	 * Если дата закрытия диапазона равна dateClose или раньше, 
	 * то обрамление на дату не выполняется.
	 * Если dateOpen не позже даты начала диапазона,
	 * то диапазон целиком переносится в новый договор.
	 * Иначе закрывает диапазон датой dateClose, копирует его в новый договор с даты dateOpen,
	 * переносит данные начислений по диапазону на новый договор
	 * и создаёт заметку в обоих договорах.
	 * @param range
	 * @param cidTo
	 * @param dateClose
	 * @param dateOpen
	 * @param userId
	 * @throws SQLException
	 * @throws BaseException
	 */
	public void wrapRange(AddressRange range, int cidTo, int objectTo, Date dateClose, Date dateOpen, int userId) 
			throws SQLException, BaseException
	{
		if(range.getDate2()!=null && 
				TimeUtils.dateBeforeOrEq(range.getDate2(), TimeUtils.convertDateToCalendar(dateClose)))
			return; // нет смысла выполнять обрамление
		if(TimeUtils.dateBeforeOrEq(dateOpen, TimeUtils.convertCalendarToDate(range.getDate1())))
		{
			moveRange(range, range.getContractID(), cidTo, objectTo, userId);
			return; // если открытие с даты начала диапазона, выполняем перемещение на новый договор
		}
		if(range.getDate1()==null) throw new BaseException("Невозможно перенести диапазон. Нет даты начала действия.");
		
		TableCopier tableCopier = new TableCopier(con);
		Map<String, ColumnValue> valueMap = new HashMap<String, ColumnValue>();
		valueMap.put("cid", new ColumnValue(true, cidTo));
		valueMap.put("date1", new ColumnValue(true, dateOpen));
		valueMap.put("object_id", new ColumnValue(true, objectTo));
		// The copy keeps every column except cid, date1 and object_id, so its date2 is the
		// original's end; TableCopier returns the new row's id.
		int newRangeId = tableCopier.copyRecord(new StringBuilder("ipn_user_range_").
				append(mid).toString(), new StringBuilder("id=").append(range.getID()).toString(), valueMap);
		tableCopier.updateColumn(new StringBuilder("ipn_user_range_").append(mid).toString(), "date2", 
				TimeUtils.formatSQLDate(dateClose), new StringBuilder("id=").append(range.getID()).toString());
		// Keeps the in-memory range in step with the closed row so the memo text and
		// wrapRangeAccount see the close date.
		range.setDate2(TimeUtils.convertDateToCalendar(dateClose));
		// Reloaded from the table so rangeTo holds the copy's stored contract, id and dates used
		// by wrapRangeAccount.
		AddressRange rangeTo = getAddressRange(newRangeId); // запоминаем копию диапазона
		
		String aliasTable = new StringBuilder("ipn_user_source_").append(mid).toString();
		valueMap.clear();
		valueMap.put("aid", new ColumnValue(true, newRangeId));
		// Link rows of the original are duplicated with aid set to the copy's id; the original
		// keeps its own links.
		tableCopier.copyRecord(aliasTable, new StringBuilder("aid=").append(range.getID()).toString(), valueMap);
		
		ContractUtils cu = new ContractUtils(con);
		ContractMemoManager memoManager = new ContractMemoManager(con);
		ContractMemo memo = new ContractMemo();
		StringBuilder memoText = new StringBuilder(300);
		memoText.append("Адреса ");
		memoText.append(range.toShortString());
		memoText.append(" перенесены из договора ");
		memoText.append(cu.getContractTitle(range.getContractID(), true));
		memoText.append(" в договор ");
		memoText.append(cu.getContractTitle(cidTo, true));
		memoText.append(" с даты ");
		memoText.append(TimeUtils.formatDate(dateOpen));
		memo.setSubject("Перенесены адреса с даты");
		memo.setComment(memoText.toString());
		memo.setUserId(userId);
		memo.setContractId(range.getContractID());
		memoManager.updateMemo(memo);
		memo.setId(0);
		memo.setContractId(cidTo);
		memoManager.updateMemo(memo);
		
		// Runs last, after the copy exists and the memos are written, using the copy's id and
		// start date.
		wrapRangeAccount(range, rangeTo); // переносим суммы по диапазону на новый договор
					
		
	}

	/**
	 * For each month queues a MaxRecalculator and then an IPNRecalculator for both contracts,
	 * passed as "cidFrom,cidTo" (e.g. "12,34"). Nothing in this class calls it, so callers of
	 * moveRange or wrapRange must invoke it themselves.
	 */
	public void recalcAfterMove(MonthForRecalc months, int cidFrom, int cidTo)
	{
		RunTaskDataManager runManager = new RunTaskDataManager(con);
		for(Calendar month : months.getMonths())
		{
			runManager.addTask(new MaxRecalculator(mid, month, null, new StringBuilder(String.valueOf(cidFrom)).
					append(",").append(cidTo).toString()));
			runManager.addTask(new IPNRecalculator(mid, month, null, new StringBuilder(String.valueOf(cidFrom)).
					append(",").append(cidTo).toString(), "Изменение диапазонов адресов"));	
		}
	}
	
	/**
	 * Walks month tables from the copy's start month through its end or today. In each existing
	 * table, rows of rangeFrom's contract and id dated on or after the copy's date1 move to the
	 * copy's contract and id. In the first month, rows before dateOpen stay with the original;
	 * later months' rows all pass the dt test.
	 */
	private void wrapRangeAccount(AddressRange rangeFrom, AddressRange rangeTo) throws SQLException
	{
		Calendar date1 =  rangeTo.getDate1();
		Calendar date2 =  rangeTo.getDate2();
		if(date2==null) date2 = new GregorianCalendar();
		TableCopier tableCopier = new TableCopier(con);		

		// перемещаем данные начислений по диапазону на новый договор начиная с даты открытия копии
		Calendar dateMonth = (Calendar) date1.clone();
		while (TimeUtils.monthsDelta(dateMonth, date2) >= 0)
		{
			String ipnContractData = ServerUtils.getModuleMonthTableName("ipn_contract_data",
					dateMonth.getTime(), mid);
			if (ServerUtils.tableExists(con, ipnContractData))
			{
				Map<String, ColumnValue> valueMap = new HashMap<String, ColumnValue>();
				valueMap.put("cid", new ColumnValue(true, rangeTo.getContractID()));
				valueMap.put("aid", new ColumnValue(true, rangeTo.getID()));
				tableCopier.updateColumns(
						ipnContractData,
						valueMap,
						new StringBuilder("cid=").append(rangeFrom.getContractID())
								.append(" AND aid=").append(rangeFrom.getID()).
								append(" AND dt>='").append(TimeUtils.formatSQLDate(rangeTo.getDate1()))
								.append("'").toString());
			}
			dateMonth.add(Calendar.MONTH, 1);
		}
		
	}

}
