/*
 * Shared helpers for the IPN actions, built on the con, mid and rootNode of the parent action.
 * They format an address range as text and turn a comma list of source_iface pairs into RangeIface
 * records, checking each zone for address conflicts. They also list unused gate interfaces from
 * config text, fill service link rows, and queue per-source detail tasks for an address range and
 * hour.
 */
package seltevo.billing.server.ipn.action.base;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.bean.DetailCreateTask;
import seltevo.billing.server.ipn.bean.DetailCreateTaskManager;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.GateTypeManager;
import seltevo.billing.server.ipn.bean.Iface;
import seltevo.billing.server.ipn.bean.IfaceManager;
import seltevo.billing.server.ipn.bean.RangeIface;
import seltevo.billing.server.ipn.bean.RangeIfaceManager;
import seltevo.billing.server.ipn.bean.ServiceLink;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.service.bean.Service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;
import ru.seltevo.common.Utils;

public abstract class ActionBase
	extends seltevo.billing.server.ActionBase
{
	// служебные методы
	protected String diapazonIP(long addr1, long addr2) {
		// If both ends convert to the same string, the range is shown as that one address.
		// Otherwise it is shown as "first-last".
		String ip1 = convertIpToString(addr1);
		String ip2 = convertIpToString(addr2);
		StringBuffer sb = new StringBuffer();
		if (ip1.equals(ip2)) {
			sb.append(ip1);
		} else {
			sb.append(ip1);
			sb.append("-");
			sb.append(ip2);	
		}
		return sb.toString();
	}
	
	/**
	 * Рассматривает строку ifaces как перечень интерфейсов вида &lt;источник&gt;_&lt;идентификатор&gt; через запятую.
	 */
	protected List<RangeIface> getIfaces(String id, AddressRange ar, String ifaces)
		throws BaseException
	{
		// Each comma token is trimmed and split on underscores into a source id and an interface
		// id. So "1_5, 2_7" yields two records, source 1 interface 5 and source 2 interface 7,
		// both tied to ar's id.
		AddressRangeManager manager = new AddressRangeManager(con, mid);
		IfaceManager ifaceManager = new IfaceManager(con, mid);
		SourceManager sourceManager = new SourceManager(con);

		List<RangeIface> ifaceList = new ArrayList<RangeIface>();
		// Holds the zones already checked, so the conflict check runs at most once per zone even
		// when several interfaces share it.
		Set<Integer> checkedZones = new HashSet<Integer>();
		StringTokenizer st = new StringTokenizer(ifaces, ",");
		while (st.hasMoreTokens()) {
			String[] source_iface = st.nextToken().trim().split("_");

			RangeIface rangeIface = new RangeIface();
			rangeIface.setRangeId(ar.getID());
			rangeIface.setSourceId(Utils.parseInt(source_iface[0], 0));
			rangeIface.setIfaceId(Utils.parseInt(source_iface[1], 0));
			ifaceList.add(rangeIface);

			Iface iface = ifaceManager.getIface(rangeIface.getSourceId(), rangeIface.getIfaceId());
			rangeIface.setIface(iface);

			int zoneId = iface.getZoneId();
			// A zone id of -1 skips the check entirely.
			if (zoneId != -1 && !checkedZones.contains(zoneId)) {
				String checkResult = manager.checkAddress(id, ar, zoneId, rangeIface.getSourceId(), rangeIface.getIfaceId());
				// Any non-empty result aborts the whole call with a BaseException, and the records
				// built so far are discarded. The source and interface titles are added to the
				// message only when the source is found.
				if (checkResult.length() != 0) {
					String msg = new StringBuilder("Обнаружен конфликт адресов с договорами: ").append(checkResult).toString();
					Source source = sourceManager.getSource(rangeIface.getSourceId());
					if (source != null) {
						msg = new StringBuilder(msg).append(" источник ").append(source.getTitle()).append(" интерфейс ").append(iface.getTitle()).toString();
					}
					throw new BaseException(msg);
				}
				checkedZones.add(zoneId);
			}
		}

		return ifaceList;
	}
	
	/**
	 * The gate type config and the gate's own config are joined, type first, and scanned line by
	 * line. If the gate or its type is not found, the config stays empty and an empty list element
	 * is still written.
	 */
	protected void buildIfaceList(int gateId, Set<String> usedIfaces) {
		StringBuffer fullConfig = new StringBuffer(1000);

		Gate gate = (new GateManager(con, mid)).getGateByID(gateId);
		if (gate != null) {
			GateType gateType = (new GateTypeManager(con, mid)).getType(gate.getTypeId());
			if (gateType != null) {
				fullConfig.append(gateType.getConfig());
				fullConfig.append("\n");
				fullConfig.append(gate.getConfig());
			}
		}

		Element list = createElement(rootNode, "list");

		StringTokenizer st = new StringTokenizer(fullConfig.toString(), "\n");
		while (st.hasMoreTokens()) {
			// Splitting on "=" must give exactly two parts. "iface.eth0 = Uplink" passes, but
			// "iface.eth0 =" yields one part and a value that contains another "=" yields three,
			// so both are skipped.
			String[] key_value = st.nextToken().split("\\s*=\\s*");
			if (key_value.length == 2 && key_value[0].startsWith("iface")) {
				int pos = key_value[0].indexOf('.');
				if (pos > 0) {
					// The name is everything after the first dot, so iface.eth0 becomes eth0, and
					// usedIfaces is matched against this name. A name found in both configs is
					// added twice.
					key_value[0] = key_value[0].substring(pos + 1);
					if (!usedIfaces.contains(key_value[0])) {
						addListItem(list, key_value[0], key_value[1]);
					}
				}
			}
		}
	}
    
	/** Заполняет таблицу услуг по списку услуг */
	protected void createServiceLinkTable(Element data, List<ServiceLink> serviceLinks) {
		// Service titles are indexed by id so that each row needs one map lookup. Ids missing from
		// the map get a fixed placeholder title.
		Map<Integer, String> serviceByID = new HashMap<Integer, String>();
		ModuleAndServiceManager msu = new ModuleAndServiceManager(con);
		for (Service service : msu.getServices(mid)) {
			serviceByID.put(new Integer(service.getId()), service.getTitle());
		}

		for (ServiceLink sl : serviceLinks) {
			Element row = createElement(data, "row");
			row.setAttribute("id",      String.valueOf(sl.getID()));
			row.setAttribute("pos",     String.valueOf(sl.getPos()));
			row.setAttribute("period",  TimeUtils.formatPeriod(sl.getDate1(), sl.getDate2()));
			String serviceTitle = serviceByID.get(new Integer(sl.getServiceID()));
			row.setAttribute("service", serviceTitle == null ? "неизвестная услуга" : serviceTitle);
			row.setAttribute("comment", sl.getComment());
			row.setAttribute("data", sl.serializeToString());
		}
	}
	
	/**
	 * Queues one detail-creation task per source that the range's interfaces belong to. It returns
	 * true whenever it does not throw.
	 */
	protected boolean createDetail()
		throws BGException
	{
		int addressId = getIntParameter("address_id", -1);
		Calendar day = TimeUtils.convertDateToCalendar(getDateParameter("date"));
		// Without a date parameter, the day is built from day, month and year, with month and year
		// defaulting to now and day to 0. The lenient GregorianCalendar turns day 0 into the last
		// day of the previous month, so month=3 alone gives the last day of February.
		if (day == null) { // дата из отдельных параметров day/month/year
			Calendar nowDate = new GregorianCalendar();
			int dd = getIntParameter("day", 0);
			int mm = getIntParameter("month", nowDate.get(Calendar.MONTH) + 1);
			int yy = getIntParameter("year", nowDate.get(Calendar.YEAR));
			nowDate.set(Calendar.YEAR, yy);
			nowDate.set(Calendar.MONTH, mm - 1);
			nowDate.set(Calendar.DAY_OF_MONTH, dd);
			day = nowDate;
		}
		int hour = getIntParameter("hour", -1);
		String mail = getParameter("mail");

		// The checks run in this order: address id and mid, then hour, then e-mail, then whether
		// the range exists and the day lies within its dates.
		if (addressId <= 0 || mid <= 0) {
			throw new BGIllegalArgumentException();
		}

		if (hour < 0) {
			throw new BGMessageException("Укажите час");
		}

		if (isBlankString(mail) || !Utils.checkEmail(mail)) {
			throw new BGMessageException("Некорректный E-Mail!");
		}

		AddressRangeManager manager = new AddressRangeManager(con, mid);
		AddressRange range = manager.getAddressRange(addressId);
		if (range == null) {
			throw new BGMessageException("Указанный диапазон адресов не найден");
		}

		if (!TimeUtils.dateInRange(day, range.getDate1(), range.getDate2())) {
			throw new BGMessageException("В указанную дату адреса не принадлежали договору");
		}
		day.set(Calendar.HOUR_OF_DAY, hour);

		Map<Integer, Set<Integer>> sourceIfaces = new HashMap<Integer, Set<Integer>>();
		// Links are grouped by source, so (1,5), (1,6) and (2,7) give source 1 with {5,6} and
		// source 2 with {7}, which leads to two tasks.
		for (RangeIface rangeIface : new RangeIfaceManager(con, mid).getAdressRangeIfaces(addressId)) {
			Set<Integer> ifaceSet = sourceIfaces.get(rangeIface.getSourceId());
			if (ifaceSet == null) {
				ifaceSet = new HashSet<Integer>();
				sourceIfaces.put(rangeIface.getSourceId(), ifaceSet);
			}
			ifaceSet.add(rangeIface.getIfaceId());
		}

		DetailCreateTaskManager taskManager = new DetailCreateTaskManager(con, mid);
		for (Map.Entry<Integer, Set<Integer>> entry : sourceIfaces.entrySet()) {
			int sourceId = entry.getKey();
			Set<Integer> ifaces = entry.getValue();

			DetailCreateTask task = new DetailCreateTask();
			task.setModule(2);
			task.setSourceId(sourceId);
			task.setEmail(mail);
			// Every task shares the same e-mail, hour and address bounds. Only the source id and
			// its interface set differ.
			task.setIpnHour(day);
			task.setIpnFromAddr(range.getAddr1());
			task.setIpnToAddr(range.getAddr2());
			task.setIpnIfaceSet(ifaces);
			taskManager.addTask(task);
		}

		return true;
	}
}
