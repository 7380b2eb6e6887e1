/*
 * Connects the IPN module to the billing server's contract life cycle, keeping per-module tables
 * whose names end in the module id mid. On start the module bean registers itself for error-log
 * module listings. moduleAction reacts to contract delete, close, wrap, object move, create and
 * common events by checking, moving or clearing address ranges, gate rules and related rows; the
 * create path carves a subnet out of a free resource and checks its interfaces through getIfaces.
 * The remaining methods export a contract's rows, read and change its IPN status, and list address
 * ranges bound to an object.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.object.bean.ModuleEntity;
import seltevo.billing.server.ipn.bean.IPNContractStatusManager;
import seltevo.billing.server.ipn.bean.IPNResourceManager;
import seltevo.billing.server.ipn.bean.Iface;
import seltevo.billing.server.ipn.bean.IfaceManager;
import seltevo.billing.server.ipn.bean.RangeIface;
import seltevo.billing.server.ipn.bean.RangeIfaceManager;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;
import seltevo.billing.server.script.bean.event.CommonEvent;
import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.system.ContractCloseEvent;
import seltevo.billing.server.script.bean.event.system.ContractCreateEvent;
import seltevo.billing.server.script.bean.event.system.ContractDeleteEvent;
import seltevo.billing.server.script.bean.event.system.ContractWrapEvent;
import seltevo.billing.server.script.bean.event.system.ObjectMoveEvent;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.util.MonthForRecalc;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetErrorLogModulesEvent;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;
import ru.seltevo.bgbilling.modules.ipn.server.bean.GatePortManager;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class Module
	extends ModuleBase
{
	/**
	 * Runs the base start first, then looks up the bean bound as "module"; when present, a
	 * listener adds it to the module list of each GetErrorLogModulesEvent. A failed registration
	 * is only printed, so start still completes.
	 */
	public void start(Context ctx)
		throws NamingException
	{
		super.start(ctx);

		BGModule module = (BGModule)ctx.lookup("module");

		if (module != null)
		{
			EventListener<GetErrorLogModulesEvent> el=new EventListener<GetErrorLogModulesEvent>()
			{
				public void notify(GetErrorLogModulesEvent e,EventListenerContext ctx)
					throws BGException
				{
					// Captures the module looked up in start; it is effectively final, as an
					// anonymous class requires.
					e.getModulesList().add(module);
				}
			};
			try
			{
				EventProcessor.getInstance().addListener(el,GetErrorLogModulesEvent.class);
			}
			catch (BGException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public String getWebXSLT()
	{
		return "ipn.xsl";
	}

	public String[] getPackages()
	{
		// Each call builds a new array of package prefixes, each ending with a dot.
		String[] array={
			"seltevo.billing.server.ipn.",
			"ru.seltevo.bgbilling.modules.ipn.server.action."
		};
		return array;
	}

	/**
	 * Dispatches on the event's runtime type; only the first matching branch runs, and events of
	 * other types are ignored.
	 */
	public void moduleAction(Connection con,int mid,Event event)
		throws Exception
	{
		int cid=event.getContractId();

		if (event instanceof ContractDeleteEvent)
		{
			// Check-phase delete events change nothing; rows are removed only on the real delete.
			if (!((ContractDeleteEvent)event).isCheck())
			{
				if (((ContractDeleteEvent)event).isOnlyModuleDelete())
				{
					// Services are deleted only when the event removes just this module from the
					// contract.
					deleteContractServices(cid, mid);
				}

				new IPNResourceManager(con,mid).freeResources(cid);

				String cidStr=String.valueOf(cid);

				// The deleted rows' id values are returned and then used as aid to clear the
				// matching source rows.
				List<String> aids=ServerUtils.deleteRowsFromTable(con,new StringBuilder("ipn_user_range_").append(mid).toString(),"cid",cidStr,"id");

				for (String aid : aids)
				{
					ServerUtils.deleteRowsFromTable(con,new StringBuilder("ipn_user_source_").append(mid).toString(),"aid",aid,null);
				}

				ServerUtils.deleteRowsFromTable(con,new StringBuilder("ipn_user_gate_").append(mid).toString(),"cid",cidStr,null);
				ServerUtils.deleteRowsFromTable(con,new StringBuilder("ipn_contract_status_").append(mid).toString(),"cid",cidStr,null);
				ServerUtils.deleteRowsFromTable(con,new StringBuilder("ipn_contract_status_log_").append(mid).toString(),"cid",cidStr,null);
				ServerUtils.deleteRowsFromTable(con,new StringBuilder("ipn_gate_vlan_").append(mid).toString(),"cid",cidStr,null);
				ServerUtils.deleteRowsFromTable(con,new StringBuilder("ipn_gate_contract_port_").append(mid).toString(),"cid",cidStr,null);
			}
		}
		else if (event instanceof ContractCloseEvent)
		{
			ContractCloseEvent cEvent=(ContractCloseEvent)event;
			// Closing is refused when a range ends later than the close date; the first such range
			// sets the error and ends the method. Ranges with no end date pass and are closed in
			// the real phase.
			if (cEvent.isCheck())
			{
				AddressRangeManager rm = new AddressRangeManager(con, mid);
				for (AddressRange r : rm.getContractAddressRange(cid))
				{
					if (r.getDate2() != null && TimeUtils.dateBefore(cEvent.getDate(), TimeUtils.convertCalendarToDate(r.getDate2())))
					{
						cEvent.setError("Невозможно закрытие, диапазон адресов " + r.toStringWithoutSource() + " заканчивается позже даты закрытия.");
						return;
					}
				}
			}
			else
			{
				try
				{
					// Only open ranges (date2 IS NULL) get the close date as their end, so a range
					// already ended keeps its own date. A failure is printed and resource use is
					// still closed below.
					Date sqlDate=TimeUtils.convertDateToSqlDate(cEvent.getDate());
					query = "UPDATE ipn_user_range_" + mid + " SET date2=? WHERE cid=? AND date2 IS NULL";
					PreparedStatement ps=con.prepareStatement(query);
					ps.setDate(1,sqlDate);
					ps.setInt(2,cid);
					ps.executeUpdate();
					ps.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				new IPNResourceManager(con, mid).closeResourceUse(cid, cEvent.getDate());
			}
		}
		else if (event instanceof ContractWrapEvent)
		{
			ContractWrapEvent cwEvent = (ContractWrapEvent) event;
			// Wrapping is refused if a range has no start date; the first such range sets the
			// error.
			if (cwEvent.isCheck())
			{
				AddressRangeManager rm = new AddressRangeManager(con, mid);
				for (AddressRange r : rm.getContractAddressRange(cid))
				{
					if (r.getDate1() == null)
					{
						cwEvent.setError("Невозможно переоформление, диапазон адресов " + r.toStringWithoutSource() + " не имеет даты открытия.");
						return;
					}
				}
			}
			else
			{
				// Each range moves to the target contract with its object remapped through the
				// event's object map, gate rules and ports are copied, and the affected months are
				// then recalculated for both contracts.
				MonthForRecalc months = new MonthForRecalc();

				AddressRangeManager rm = new AddressRangeManager(con, mid);
				for (AddressRange r : rm.getContractAddressRange(cid))
				{
					Integer objectId = (Integer)cwEvent.getObjectMap().get(r.getObjectId());
					// A range whose object has no entry in the map gets object id 0 on the target
					// contract.
					if (objectId == null) objectId = 0;

					// Collects every wrapped period, before wrapRange cuts it at the close date, so
					// recalculation afterwards covers all months touched by any range of the contract.
					months.addPeriod(r.getDate1(), r.getDate2());

					rm.wrapRange(r, cwEvent.getToContractId(), objectId,
								 cwEvent.getDateClose(), cwEvent.getDateOpen(), 0);
				}

				UserGateRuleManager gm = new UserGateRuleManager(con, mid);
				for (UserGateRule rule : gm.getUserGateRules(cid))
				{
					// The rule is re-keyed to the target contract with id -1 and saved through the
					// "new" mode; nothing in this loop removes the source contract's rule.
					rule.setID(-1);
					rule.setContractID(cwEvent.getToContractId());
					gm.updateUserGateRule("new", rule);
					int gid = rule.getGateID();
					GatePortManager gpm = new GatePortManager(con, mid);
					// The gate's ports for the source contract are read and written again under
					// the target contract.
					List<Integer> ports = gpm.getGatePorts(cid, gid);
					gpm.updateGatePorts(cwEvent.getToContractId(), gid, ports);
				}

				// Runs once, after all ranges are moved, over the months gathered above.
				rm.recalcAfterMove(months, cwEvent.getContractId(), cwEvent.getToContractId());
			}
		}
		else if (event instanceof ObjectMoveEvent)
		{
			String tableName=" ipn_user_range_"+mid;
			// Ranges tied to the moved object lose the link across all contracts of this module,
			// since the statement filters only by object_id, not by cid.
			query="UPDATE "+tableName+" SET object_id=0 WHERE object_id=?";
			PreparedStatement psUpdate=con.prepareStatement(query);
			psUpdate.setInt(1,((ObjectMoveEvent)event).getObjectId());
			psUpdate.executeUpdate();
			psUpdate.close();
		}
		else if (event instanceof ContractCreateEvent)
		{
			ContractCreateEvent ccEvent = (ContractCreateEvent) event;
			// Ranges are added only if the pattern data holds an addressrange element under the
			// ipn entry for this mid; otherwise the method returns without effect.
			Document dataDoc = ccEvent.getPattern().getData();
			if (dataDoc == null)
				return;
			Element addressrange = XMLUtils.selectElement(dataDoc, "data/modules/ipn[@mid=" + mid + "]/addressrange");
			if (addressrange == null)
				return;

			Calendar date = TimeUtils.convertDateToCalendar(ccEvent.getDateFrom());
			NodeList nodes = addressrange.getChildNodes();
			// Each addAddressRange child whose do attribute is true requests one range; other
			// child nodes, text nodes included, are skipped.
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node n = nodes.item(i);
				if ("addAddressRange".equals(n.getNodeName()))
				{
					Element addAddressRange = (Element) n;
					boolean todo = Utils.parseBoolean(addAddressRange.getAttribute("do"));

					if (todo)
					{
						long mask = Utils.parseLong(addAddressRange.getAttribute("mask"));

						int categoryId = Utils.parseInt(addAddressRange.getAttribute("category_id"));

						// Free resources of the category are looked up as of the current time, not
						// the contract's start date.
						Iterable<IPResourceRange> ranges =
							new IPNResourceManager(con, mid).getFreeResourceIterator(categoryId, new GregorianCalendar());

						AddressRange contractRange = null;
						IPResourceRange range = null;
						for (IPResourceRange rangeI : ranges)
						{
							range = rangeI;

							// The first free range in which subnet finds a network of this mask is
							// used; ranges where it returns null are skipped.
							IPUtils.Netv4 net = IPUtils.subnet(range.getIp1(), range.getIp2(), (short)mask);
							if(net == null) continue;

							int port1 = Utils.parseInt(addAddressRange.getAttribute("port1"));
							int port2 = Utils.parseInt(addAddressRange.getAttribute("port2"));

							String sources = addAddressRange.getAttribute("source_id");

							int resourceId = range.getId();

							contractRange = new AddressRange();

							// The new range spans hostMin to hostMax of that network and starts on
							// the contract's start date.
							contractRange.setAddr1(net.hostMin);
							contractRange.setAddr2(net.hostMax);
							contractRange.setContractID(cid);
							contractRange.setDate1(date);
							contractRange.setMask((int) mask);
							contractRange.setPort1(port1);
							contractRange.setPort2(port2);
							contractRange.setResourceId(resourceId);
							contractRange.setSources(sources);
							contractRange.setComment("");

							// Zone ids of all listed interfaces are gathered. Interfaces in zones
							// 3 and 3 give one zone and pass; zones 3 and 5 give two and raise the
							// zone error. A single interface always passes.
							Set<Integer> zones = new HashSet<Integer>();
							List<RangeIface> ifaceList = null;
							try
							{
								// An address conflict found by getIfaces stops creation, with the
								// exception message as the event error.
								ifaceList = getIfaces(contractRange, sources, mid);
							}
							catch (BaseException ex)
							{
								ccEvent.setError("Модуль IPN (mid=" + mid + "): " + ex.getMessage());
								return;
							}
							for (RangeIface rangeIface : ifaceList)
							{
								zones.add(rangeIface.getIface().getZoneId());
							}
							if (ifaceList.size() > 1 && zones.size() > 1)
							{
								ccEvent.setError("Модуль IPN (mid=" + mid + "): " + "Ошибка зон интерфейсов");
								return;
							}

							// Only the real create saves the range and its interface links, keyed
							// by contractRange.getID() read after the save; the check phase stops
							// after validation.
							if(!ccEvent.isCheck())
							{
								// update
								AddressRangeManager arm = new AddressRangeManager(con,mid);
								arm.updateAddressRangeInfo("new", contractRange);

								RangeIfaceManager rangeIfaceManager = new RangeIfaceManager(con, mid);
								rangeIfaceManager.updateAddressRangeIfaces(contractRange.getID(), ifaceList);
							}
							// Returns after the first usable range, so later addAddressRange
							// elements are not processed.
							return;
						}
						// Reached when no free range yielded a subnet, or there were none at all,
						// and reports that no free range is available.
						if (contractRange == null)
						{
							ccEvent.setError("Модуль IPN (mid=" + mid + "): " + " Нет свободного диапазона!");
						}
					}
				}
			}
		}
		else if (event instanceof CommonEvent)
		{
			CommonEvent commonEvent=(CommonEvent)event;
			Integer cmid = (Integer) commonEvent.getParameter("mid");
			boolean flag = commonEvent.getParameter("ipDeleted") != null;
			Integer rangeId = (Integer)commonEvent.getParameter("rangeId");
			// A range deletion is rejected only when the event names this mid, has an ipDeleted
			// parameter of any value, and gives a rangeId for which an address range still exists.
			if (cmid != null && cmid.intValue() == mid &&  flag && rangeId != null)
			{
				AddressRangeManager man=new AddressRangeManager(con,mid);
				AddressRange range = man.getAddressRange(rangeId);
				if(range != null)
					commonEvent.setParameter("deleteRejected", true);
			}
		}
	}

	/**
	 * Reads ifaces as comma-separated sourceId_ifaceId tokens: "2_7, 3_1" gives entries (source 2,
	 * iface 7) and (source 3, iface 1), each with range id 0 and its Iface loaded. Zone -1
	 * interfaces are kept but not checked, and each other zone is checked for conflicts once. The
	 * first conflict throws BaseException naming the contracts and, if the source is found, the
	 * source and interface titles.
	 */
	private List<RangeIface> getIfaces(AddressRange ar, String ifaces, int mid) throws BaseException
	{
		AddressRangeManager manager = new AddressRangeManager(con, mid);
		IfaceManager ifaceManager = new IfaceManager(con, mid);
		SourceManager sourceManager = new SourceManager(con);
		List<RangeIface> ifaceList = new ArrayList<RangeIface>();
		Set<Integer> checkedZones = new HashSet<Integer>();
		StringTokenizer st = new StringTokenizer(ifaces, ",");
		while (st.hasMoreTokens())
		{
			String[] source_iface = st.nextToken().trim().split("_");
			RangeIface rangeIface = new RangeIface();
			rangeIface.setRangeId(0);
			rangeIface.setSourceId(Utils.parseInt(source_iface[0], 0));
			rangeIface.setIfaceId(Utils.parseInt(source_iface[1], 0));
			ifaceList.add(rangeIface);

			Iface iface = ifaceManager.getIface(rangeIface.getSourceId(), rangeIface.getIfaceId());
			rangeIface.setIface(iface);
			int zoneId = iface.getZoneId();
			if (zoneId == -1)
				continue;
			if (!checkedZones.contains(zoneId)) // не проверять одну зону дважды
			{
				String checkResult = manager.checkAddress("new", ar, zoneId, rangeIface.getSourceId(), rangeIface.getIfaceId());
				// An empty result from checkAddress means no conflict.
				if (checkResult.length() != 0)
				{
					String msg = "Обнаружен конфликт адресов с договорами: " + checkResult;
					Source source = sourceManager.getSource(rangeIface.getSourceId());
					if (source != null)
						msg += " источник " + source.getTitle() + " интерфейс " + iface.getTitle();
					throw new BaseException(msg);
				}
				checkedZones.add(zoneId);
			}
		}
		return ifaceList;
	}

	/**
	 * Writes the contract's rows in the same table order the delete branch clears them. With
	 * onlyCurrent, range rows are filtered by date1/date2 and the status log is left out; the
	 * written range ids select the matching source rows.
	 */
	public void serializeContract(int cid,int mid,XMLStreamWriter tables,boolean onlyCurrent)
		throws SQLException, XMLStreamException
	{
		String cidStr=String.valueOf(cid);

		List<String> aids=ServerUtils.addItemsFromRS(con,tables,new StringBuilder("ipn_user_range_").append(mid).toString(),"cid",cidStr,"id",onlyCurrent,"date1","date2");
		for (String aid : aids)
		{
			ServerUtils.addItemsFromRS(con,tables,new StringBuilder("ipn_user_source_").append(mid).toString(),"aid",aid,null,false,null,null);
		}

		ServerUtils.addItemsFromRS(con,tables,new StringBuilder("ipn_user_gate_").append(mid).toString(),"cid",cidStr,null,false,null,null);
		ServerUtils.addItemsFromRS(con,tables,new StringBuilder("ipn_contract_status_").append(mid).toString(),"cid",cidStr,null,false,null,null);
		if(!onlyCurrent)
		ServerUtils.addItemsFromRS(con,tables,new StringBuilder("ipn_contract_status_log_").append(mid).toString(),"cid",cidStr,null,false,null,null);
		ServerUtils.addItemsFromRS(con,tables,new StringBuilder("ipn_gate_vlan_").append(mid).toString(),"cid",cidStr,null,false,null,null);
		ServerUtils.addItemsFromRS(con,tables,new StringBuilder("ipn_gate_contract_port_").append(mid).toString(),"cid",cidStr,null,false,null,null);
	}

	public String getStatus(Connection con, int mid, int cid)
	{
		// Returns the contract's current IPN status in the text form given by statusToString.
		return IPNContractStatusManager.statusToString(new IPNContractStatusManager(con, mid, new ModuleSetup(con, mid)).
		getContractStatus(cid));
	}

	public void unlockService(Connection con, int mid, Contract contract)
	{
		ModuleSetup setup=new ModuleSetup(con, mid);
		IPNContractStatusManager csm=new IPNContractStatusManager(con,mid,setup);
		// Only status 2 is changed, to the status.after.unlock setting (default 1); other statuses
		// stay as they are.
		if(csm.getContractStatus(contract.getID()) == 2)
		{
			int status = setup.getInt("status.after.unlock", 1);
			csm.changeStatus(contract.getID(),status,0,true);
		}
	}

	public void lockService(Connection con, int mid, Contract contract)
	{
		IPNContractStatusManager csm = new IPNContractStatusManager(con, mid, new ModuleSetup(con, mid));
		int ipnStatus = csm.getContractStatus(contract.getID());
		// Statuses 0 and 1 become 2 and others stay unchanged, so with the defaults, locking and
		// then unlocking turns 0 into 2 and then 1, not back into 0.
		if(ipnStatus == 0 || ipnStatus == 1)
			csm.changeStatus(contract.getID(), 2, 0, true);
	}

	public List<ModuleEntity> getObjectEntities(Connection con, int mid, int objectId)
	{
		// One entity per address range bound to the object, with its short text, comment and
		// formatted period; an object with no ranges gives an empty list.
		List<ModuleEntity> result = new ArrayList<ModuleEntity>();
		for (AddressRange addressRange : new AddressRangeManager(con, mid).getObjectAddressRange(objectId))
		{
			ModuleEntity entity = new ModuleEntity();
			entity.setName("Адреса");
			entity.setData(addressRange.toShortString());
			entity.setComment(addressRange.getComment());
			entity.setPeriod(TimeUtils.formatPeriod(addressRange.getDate1(), addressRange.getDate2()));
			result.add(entity);
		}
		return result;
	}
}
