/*
 * Manages the address ranges that contract items take from IP resources of one module instance. It
 * reads usage rows from the ipn_user_range_ table suffixed with mid and joins them to the resource
 * ranges in the inherited tableName. It also checks or recomputes which resource each usage row
 * belongs to. getResourceUse and getBusyResourceIterator list usage, and getFreeResourceIterator
 * hands each resource and its usage for a day to IPResourceRange.split. resourceAnalize validates
 * an old and/or new range's periods against the resources, and syncResourceUse rebinds every usage
 * row in one UPDATE.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRangeManager;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRangeUse;
import seltevo.billing.server.util.Iter;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;

public class IPNResourceManager extends IPResourceRangeManager
{
	public IPNResourceManager(Connection con, int mid)
	{
		super(con, mid);
	}
	
	/**
	 * Выбираем список услуг контрактов, которые используют ресурс
	 * @param resourceId ид ресурса (опционально)
	 * @param itemId ид услуги контракта (опционально)
	 * @param ip1 начало диапазона (тип long) для фильтрации данных (опционально)
	 * @param ip2 конец диапазона (тип long) для фильтрации данных (опционально)
	 */
	public List<IPResourceRangeUse> getResourceUse(int resourceId, int itemId, long ip1, long ip2)
	{
		// Returned as it stands on any failure, so callers get whatever rows were read before the
		// error, possibly none.
		List<IPResourceRangeUse> result = new ArrayList<IPResourceRangeUse>();
		try
		{
			StringBuilder sb = new StringBuilder(100);
			sb.append("SELECT ruse.addr1 as ip1, ruse.addr2 as ip2, ruse.date1, ruse.date2, ruse.id as item_id, ")
				.append(" ruse.resource_id, contract.id, contract.title, contract.comment FROM ipn_user_range_")
			.append(mid)
			.append(" AS ruse LEFT JOIN contract ON ruse.cid=contract.id WHERE 1=1");
			// Each filter is appended only for positive values; zero or a negative value leaves
			// that column unfiltered, and since the ids are ints the concatenation inserts only
			// digits.
			if (resourceId>0)
			{
				sb.append(" AND resource_id=").append(resourceId);
			}
			if (itemId>0)
			{
				sb.append(" AND ruse.id=").append(itemId);
			}
			// Address filtering needs both bounds positive and keeps rows whose range overlaps
			// [ip1, ip2]: for ip1=10, ip2=20 a row 15-30 passes (30>=10, 15<=20) while 21-30 fails
			// (21>20).
			if (ip1>0 && ip2>0)
			{
				sb.append(" AND (ruse.addr2>=").append(ip1);
				sb.append(" AND ruse.addr1<=").append(ip2).append(")");
			}
			PreparedStatement ps = con.prepareStatement(sb.toString());
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				// The shared mapper fills the common fields; the addresses are then read from the
				// ip1/ip2 aliases given to addr1/addr2 in the select.
				IPResourceRangeUse res = getResourceUseFromRs(rs);
				res.setIp1(rs.getLong("ip1"));
				res.setIp2(rs.getLong("ip2"));
				result.add(res);
			}
			ps.close();
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Lazily lists resource records for usage rows that are bound to a resource (resource_id>0)
	 * and active on date, ordered by start address, each tagged with the usage row's id as item
	 * id.
	 */
	public Iterable<IPResourceRange> getBusyResourceIterator(int categoryId, Calendar date, long ip1, long ip2, boolean mask)
	{
		try
		{
			StringBuilder query = new StringBuilder();
			query.append(new StringBuilder("SELECT res.id, res.date1, res.date2, res.category_id, ruse.addr1 as ip1, ruse.addr2 as ip2, ruse.id as item_id FROM ipn_user_range_").append(mid).append(" as ruse LEFT JOIN ").toString());
			query.append(tableName);
			
			query.append(" as res ON res.id=ruse.resource_id WHERE ruse.resource_id>0 ");
			
			// addFilters from the superclass appends its conditions to the query; the date
			// placeholders bound as 1 and 2 below assume the text added so far holds no other
			// placeholders.
			addFilters(categoryId, ip1, ip2, query, mask);
			
			// A null start or end date in a usage row counts as open-ended, so such rows match any
			// date.
			query.append(" AND ( ruse.date1 IS NULL OR ruse.date1<=? ) AND ( ruse.date2 IS NULL OR ruse.date2>=?) ");
			query.append(" ORDER BY ip1");
			
			PreparedStatement ps = con.prepareStatement(query.toString());
			ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date));
			ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date));
			ResultSet rs = ps.executeQuery();
			
			// Rows are mapped only as the caller iterates; the statement is handed over with the
			// result set instead of being closed here, because closing it would close the result
			// set too.
			return new Iter.ResultSetIterator<IPResourceRange>(rs, new Iter.LoadFromRS<IPResourceRange>() {
				@Override
				public IPResourceRange getFromRS(ResultSet rs) throws SQLException {
					IPResourceRange result = getResourceFromRs(rs);
					
					result.setItemId(rs.getInt("item_id"));
					
					return result;
				}
			}, ps);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// On any failure the caller gets an empty iterable rather than an exception.
			return Collections.emptyList();
		}
	}
	
	/**
	 * Возвращает свободные на дату onDate части диапазонов.
	 * @param categoryId id категории, опционально.
	 * @param onDate дата валидации.
	 * @throws BGException
	 */
	public Iterable<IPResourceRange> getFreeResourceIterator(int categoryId, Calendar onDate) throws BGException
	{
		// Unlike the busy iterator, the whole result is built before returning.
		List<IPResourceRange> result = new ArrayList<IPResourceRange>();
		try
		{
			StringBuilder sb = new StringBuilder(100);
			// Null bounds on a resource count as open-ended, so an undated resource is valid on
			// any day.
			sb.append(new StringBuilder("SELECT * FROM ").append(tableName)
					.append(" WHERE (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)").toString());
			if (categoryId>0)
			{
				sb.append(" AND category_id=").append(categoryId);
			}
			
			PreparedStatement ps = con.prepareStatement(sb.toString());
			ps.setDate(1, TimeUtils.convertCalendarToSqlDate(onDate));
			ps.setDate(2, TimeUtils.convertCalendarToSqlDate(onDate));
			
			// One statement serves all resources: date parameters 2 and 3 are bound once below,
			// and only the resource id in parameter 1 is rebound for each resource.
			PreparedStatement usedPS = con
					.prepareStatement(new StringBuilder("SELECT * FROM ipn_user_range_").append(mid)
							.append(" WHERE resource_id=? ")
							.append(" AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) ")
							.append("ORDER BY addr1").toString());
			usedPS.setDate(2, TimeUtils.convertCalendarToSqlDate(onDate));
			usedPS.setDate(3, TimeUtils.convertCalendarToSqlDate(onDate));
			
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				IPResourceRange range = getResourceFromRs(rs);
				List<IPResourceRangeUse> useList = new ArrayList<IPResourceRangeUse>();
				usedPS.setInt(1, range.getId());
				
				ResultSet usedRS = usedPS.executeQuery();
				// Usage rows arrive ordered by addr1, and that order is kept in the list handed to
				// split.
				while (usedRS.next())
				{
					IPResourceRangeUse ruse = new IPResourceRangeUse();
					ruse.setResourceId(usedRS.getInt("resource_id"));
					ruse.setDateFrom(usedRS.getDate("date1"));
					ruse.setDateTo(usedRS.getDate("date2"));
					ruse.setContractId(usedRS.getInt("cid"));
					ruse.setItemId(usedRS.getInt("id"));
					ruse.setIp1(usedRS.getLong("addr1"));
					ruse.setIp2(usedRS.getLong("addr2"));
					useList.add(ruse);
				}
				// The parts that split returns for this resource and its usage are collected as
				// free; a resource with no usage on the date is split against an empty list.
				result.addAll(range.split(useList));
			}
			return result;
		}
		catch (SQLException e)
		{
			// SQL failures are rethrown wrapped in BGException, unlike most readers here, which
			// print and return a default.
			throw new BGException(e);
		}
	}
	
	/**
	 * Проверка на то, что для режима указанного ресурса имеются услуги контракта с периодом действия, выходящим за границы
	 * периода действия режима
	 * @param resourceId ид ресурса (режима)
	 * @param date1 нижняя граница даты действия ресурса (null - если ресурс действует бессрочно)
	 * @param date2 верхняя граница даты действия ресурса (null - если ресурс действует бессрочно)
	 */
	public boolean checkResourceOutRange(int resourceId, Calendar date1, Calendar date2)
	{
		boolean result = false;
		try
		{
			java.sql.Date sqlDate1 = TimeUtils.convertCalendarToSqlDate(date1);
			java.sql.Date sqlDate2 = TimeUtils.convertCalendarToSqlDate(date2);
			
			// A row counts when date1 is set and the row starts earlier or has no start, or when
			// date2 is set and the row ends later or has no end; with date1 on day 10, rows
			// starting on day 5 or open at the start count. With both bounds null, nothing counts
			// and false is returned.
			String query = new StringBuilder("SELECT COUNT(*) FROM ipn_user_range_")
				.append(mid)
				.append(" WHERE resource_id=? AND ")
				.append("((? IS NOT NULL AND (date1 IS NULL OR date1<?)) OR ")
				.append("(? IS NOT NULL AND (date2 IS NULL OR date2>?)))")
				.toString();
			
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, resourceId);
			// Each bound is passed twice, once for its IS NOT NULL switch and once for the
			// comparison, matching the five placeholders in order.
			ps.setDate(2, sqlDate1);
			ps.setDate(3, sqlDate1);
			ps.setDate(4, sqlDate2);
			ps.setDate(5, sqlDate2);
			ResultSet rs = ps.executeQuery();
			result = rs.next() && rs.getInt(1)>0;
			ps.close();
		}
		catch (Exception e)
		{
			// Errors are printed and the method falls through with false.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Признак того, что хоть один ресурс используется в услуге контрактов
	 * @param resourceId ид ресурсов через запятую
	 */
	public boolean wasResourceUsed(String resourceId)
	{
		boolean result = false;
		try
		{
			// ид разбираются как числа, чтобы в запрос не попал произвольный текст
			StringBuilder ids = new StringBuilder();
			// An empty string or any non-numeric part makes parseInt throw, which is caught below
			// so the method returns false; " 3, 7" becomes "3,7".
			for (String id : resourceId.split(","))
			{
				if (ids.length()>0)
				{
					ids.append(",");
				}
				ids.append(Integer.parseInt(id.trim()));
			}
			
			String query = new StringBuilder("SELECT COUNT(*) FROM ipn_user_range_")
				.append(mid)
				.append(" WHERE resource_id IN (").append(ids).append(" )")
				.toString();
			
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			// True when at least one usage row references any of the listed ids.
			result = rs.next() && rs.getInt(1)>0;
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Проверка на то, что указанные диапазоны адресов укладываются в период действия ресурса.
	 * @param addressOld прежний диапазон (для изменения и удаления)
	 * @param address новый диапазон (для добавления или изменения)
	 * @param numberMap не используется
	 * @return ид найденного ресурса либо 0
	 * @throws BaseException
	 * @throws BGException 
	 */
	@Deprecated
	public int resourceAnalize(AddressRange addressOld, AddressRange address, Map<String, NumberChange> numberMap) throws BaseException, BGException
	{
		// numberMap is ignored; the two-argument overload builds its own.
		return resourceAnalize( addressOld, address);
	}
	
	/**
	 * Checks the old range (on change or removal) and/or the new range (on add or change) against
	 * the dated resources and returns the matching resource id. It throws BaseException when no
	 * returned resource's period contains the period being checked.
	 */
	public int resourceAnalize(AddressRange addressOld, AddressRange address) throws BaseException, BGException
	{
		int resourceId = 0;
		Map<String, NumberChange> numberMap = new HashMap<>();
		
		if (addressOld!=null)
		{
			NumberChange numberChange = new NumberChange();
			numberChange.changeType = NumberChange.REMOVED;
			numberChange.ip1 = addressOld.getAddr1();
			numberChange.ip2 = addressOld.getAddr2();
			numberChange.oldDate1 = addressOld.getDate1();
			numberChange.oldDate2 = addressOld.getDate2();
			numberMap.put( numberChange.ip1+"_"+numberChange.ip2, numberChange);
		}
		
		if (address!=null)
		{
			// A new range with the same bounds as the old one reuses its "addr1_addr2" entry;
			// different bounds give a separate ADDED entry and leave the old one as REMOVED, so
			// old 100-110 and new 100-120 are checked as a removal plus an addition.
			NumberChange numberChange = numberMap.get(address.getAddr1()+"_"+address.getAddr2());
			if (numberChange==null)
			{
				numberChange = new NumberChange();
				numberChange.changeType = NumberChange.ADDED;
				numberChange.ip1 = address.getAddr1();
				numberChange.ip2 = address.getAddr2();
				numberChange.newDate1 = address.getDate1();
				numberChange.newDate2 = address.getDate2();
				numberMap.put(numberChange.ip1+"_"+numberChange.ip2, numberChange);
			}
			else
			{
				// Equal periods keep only the old dates for checking; otherwise the new dates are
				// added beside the old so both can be tested.
				if (TimeUtils.dateEqual(numberChange.oldDate1, address.getDate1()) && TimeUtils.dateEqual(numberChange.oldDate2, address.getDate2()))
				{
					// Диапазон не менялся
					numberChange.changeType = NumberChange.ANOTHER_CHANGE;
				}
				else
				{
					numberChange.changeType = NumberChange.DATE_CHANGED;
					numberChange.newDate1 = address.getDate1();
					numberChange.newDate2 = address.getDate2();
				}
			}
		}
		
		// HashMap order is unspecified, so with two entries the returned id comes from whichever
		// is processed last.
		for (NumberChange numberChange: numberMap.values())
		{
			List<IPResourceRange> resourceList = getResourceList(0, numberChange.ip1, numberChange.ip2, false);
			// When getResourceList returns nothing for the entry's addresses, the entry is skipped
			// and resourceId is left unchanged, so a range with no resources yields 0.
			if (resourceList.size()>0)
			{
				IPResourceRange usedResource = null;
				
				// The first resource whose period contains the checked period wins: the new period
				// for ADDED, both periods for DATE_CHANGED, and the old period for REMOVED and
				// ANOTHER_CHANGE.
				if (numberChange.changeType == NumberChange.ADDED)
				{
					for (IPResourceRange res: resourceList)
					{
						if (TimeUtils.periodInRange(numberChange.newDate1, numberChange.newDate2, 
								TimeUtils.convertDateToCalendar(res.getDateFrom()), 
								TimeUtils.convertDateToCalendar(res.getDateTo())) )
						{
							usedResource = res;
							break;
						}
					}
					if (usedResource==null)
					{
						throw new BaseException(
							"Добавляемый диапазон "
								+ IPUtils.convertLongIpToString(numberChange.ip1)
								+ "-"
								+ IPUtils.convertLongIpToString(numberChange.ip2)
								+ " выходит за границы действия ресурса!");
					}
				}
				else if (numberChange.changeType == NumberChange.DATE_CHANGED)
				{
					for (IPResourceRange res: resourceList)
					{
						if ( TimeUtils.periodInRange(numberChange.newDate1, numberChange.newDate2, 
									TimeUtils.convertDateToCalendar(res.getDateFrom()), 
									TimeUtils.convertDateToCalendar(res.getDateTo())) &&
								TimeUtils.periodInRange(numberChange.oldDate1, numberChange.oldDate2, 
										TimeUtils.convertDateToCalendar(res.getDateFrom()), 
										TimeUtils.convertDateToCalendar(res.getDateTo()))
								)
						{
							usedResource = res;
							break;
						}
					}
					if (usedResource==null)
					{
						throw new BaseException("Старый либо новый период действия диапазона "
								+ IPUtils.convertLongIpToString(numberChange.ip1)
								+ "-"
								+ IPUtils.convertLongIpToString(numberChange.ip2)
								+ " выходит за границы действия ресурса!");
					}
				}
				else if (numberChange.changeType == NumberChange.REMOVED)
				{
					for (IPResourceRange res: resourceList)
					{
						if (TimeUtils.periodInRange(numberChange.oldDate1, numberChange.oldDate2,
									TimeUtils.convertDateToCalendar(res.getDateFrom()),
									TimeUtils.convertDateToCalendar(res.getDateTo())) )
						{
							usedResource = res;
							break;
						}
					}
					if (usedResource==null)
					{
						throw new BaseException("Удаляемый адрес диапазон "
								+
								IPUtils.convertLongIpToString(numberChange.ip1)
								+ "-"
								+
								IPUtils.convertLongIpToString(numberChange.ip2)
								+ " выходит за границы действия ресурса!");
					}
				}
				else if (numberChange.changeType == NumberChange.ANOTHER_CHANGE)
				{
					for (IPResourceRange res: resourceList)
					{
						if (TimeUtils.periodInRange(numberChange.oldDate1, numberChange.oldDate2,
								TimeUtils.convertDateToCalendar(res.getDateFrom()),
								TimeUtils.convertDateToCalendar(res.getDateTo())) )
						{
							usedResource = res;
							break;
						}
					}
					if (usedResource==null)
					{
						throw new BaseException("Диапазон "
								+
								IPUtils.convertLongIpToString(numberChange.ip1)
								+ "-"
								+
								IPUtils.convertLongIpToString(numberChange.ip2)
								+ " выходит за границы действия ресурса!");
					}
				}
				
				// Every branch either found a resource or threw, so here the match is stored on
				// the entry and becomes the candidate return value.
				if (usedResource!=null)
				{
					numberChange.resource = usedResource;
					resourceId = usedResource.getId();
				}
			}
		}
		
		return resourceId;
	}
	
	/**
	 * Holder for one range's change: ip1/ip2 are its bounds and changeType is one of the four
	 * constants. Old dates are filled for REMOVED, DATE_CHANGED and ANOTHER_CHANGE, and new dates
	 * for ADDED and DATE_CHANGED. resource is set by resourceAnalize after a match.
	 */
	public static class NumberChange
	{
		public static final int REMOVED = 1;
		public static final int DATE_CHANGED = 2;
		public static final int ADDED = 3;
		public static final int ANOTHER_CHANGE = 4;
		
		public long ip1;
		public long ip2;
		
		public int changeType;
		
		public IPResourceRange resource;
		
		public Calendar oldDate1;
		public Calendar oldDate2;
		public Calendar newDate1;
		public Calendar newDate2;
	}
	
	/**
	 * Recomputes resource_id for every usage row in one multi-table UPDATE; SQL failures are
	 * wrapped in BGException.
	 */
	public void syncResourceUse() throws BGException
	{
		try
		{
			// A row gets a resource only when its source binding matches an interface with zone_id
			// -3, because iface.id IS NOT NULL sits in the resource join. An open resource date
			// accepts any row; a dated one needs the row's date set and inside it. Addresses need
			// only overlap, and unmatched rows are reset to 0 by IFNULL.
			PreparedStatement ps = con.prepareStatement(
				new StringBuilder("UPDATE ipn_user_range_").append(mid).append(" as rang")
				.append(" LEFT JOIN ipn_user_source_").append(mid).append(" as source ON rang.id=source.aid")
				.append(" LEFT JOIN ipn_iface_").append(mid).append(" as iface ON iface.source_id=source.source_id AND iface.number=source.iface AND zone_id=-3")
				.append(" LEFT JOIN ip_resource_range_").append(mid).append(" as res ON")
					.append(" (res.date1 IS NULL OR (rang.date1 IS NOT NULL AND res.date1<=rang.date1))").append(" AND")
					.append(" (res.date2 IS NULL OR (rang.date2 IS NOT NULL AND res.date2>=rang.date2))").append(" AND")
					.append(" (res.ip1<=rang.addr2 AND res.ip2>=rang.addr1) AND")
					.append(" iface.id IS NOT NULL")
				.append(" SET rang.resource_id=IFNULL(res.id, 0)")
			.toString());
			
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new BGException(e);
		}
	}
	
	public void freeResources(int cid)
	{
	
	}
	
	public void closeResourceUse(int cid, java.util.Date date)
	{
	
	}

}
