/*
 * Saves a contract's address range from request parameters, creating it when id is "new" and
 * otherwise updating the stored range. It checks the parameters and may derive the range bounds
 * from a mask. It then checks the period, closed dates, the range itself and the zones of the
 * chosen interfaces, and for zone -3 runs resource analysis. For an existing range it raises an
 * event that handlers can veto. Only after all checks does it write the optional personal
 * service-link plan and its links, then the range, then the range's interface bindings.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.IPNResourceManager;
import seltevo.billing.server.ipn.bean.Iface;
import seltevo.billing.server.ipn.bean.IfaceManager;
import seltevo.billing.server.ipn.bean.RangeIface;
import seltevo.billing.server.ipn.bean.RangeIfaceManager;
import seltevo.billing.server.ipn.bean.ServiceLink;
import seltevo.billing.server.ipn.bean.ServiceLinkManager;
import seltevo.billing.server.ipn.bean.ServiceLinkPlan;
import seltevo.billing.server.ipn.bean.ServiceLinkPlanManager;
import seltevo.billing.server.script.bean.event.CommonEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;
import ru.seltevo.common.Utils;

public class ActionUpdateContractAddress extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String id = getParameter("id");
        int cid = getIntParameter("cid", -1);
        String comment = getParameter("comment");
        int objectId = getIntParameter("object_id", 0);
        String ifaces = getParameter("ifaces");

        // mid comes from the base action; a missing id, comment or contract, or a blank ifaces
        // list, stops the request before anything is read or written.
        if (id == null || mid <= 0 || cid < 0 || comment == null || isBlankString(ifaces))
            throw new BGException("Ошибка в параметрах запроса");

        long addr1 = getLongParameter("addr1", -1L);
        long addr2 = getLongParameter("addr2", -1L);
        int mask = getIntParameter("mask", -1);

        // A given mask overrides addr2: addr1 is cut to the block start and addr2 set to the block
        // end. For mask 24 and addr1 0x0A000105 the template 0xFFFFFF00 gives addr1 0x0A000100,
        // and 0xFFFFFFFF >> 24 = 0xFF gives addr2 0x0A0001FF; mask 0 gives addr1 0 and addr2
        // 0xFFFFFFFF.
        if (mask >= 0)
        {
            long rawAddr = addr1;
            long temlate;

            temlate = (mask == 0) ? 0L : ((0xffffffffL << (32 - mask)) & 0xffffffffL);
            addr1 = rawAddr & temlate;
            temlate = (0xffffffffL >> mask);
            addr2 = rawAddr | temlate;
        }

        // When the period check fails the action ends without an error and without writing
        // anything.
        if (!checkPeriod())
            return;

        AddressRangeManager manager = new AddressRangeManager(con, mid);
        ServiceLinkManager   linkManager = new ServiceLinkManager(con, mid);
        ServiceLinkPlanManager planManager = new ServiceLinkPlanManager(con, mid);
        RangeIfaceManager rangeIfaceManager = new RangeIfaceManager(con, mid);
        IfaceManager ifaceManager = new IfaceManager(con, mid);

        Set<Integer> zones = new HashSet<Integer>();
        Set<Integer> oldZones = new HashSet<Integer>();
        AddressRange address = new AddressRange();
        AddressRange  oldAddress = null;

        // The stored range is loaded twice: address receives the new values below, while
        // oldAddress serves as the previous state for the date checks, resource analysis and the
        // event.
        if(!id.equals("new"))
         {
             address = manager.getAddressRange(Utils.parseInt(id));
             oldAddress = manager.getAddressRange(Utils.parseInt(id));

             // Collects the zones of the interfaces currently bound to the range, so that a range
             // leaving zone -3 still triggers resource analysis.
             Set<RangeIface> rangeIfaceSet = rangeIfaceManager.getAdressRangeIfaces(oldAddress.getID());
             for (RangeIface rangeIface : rangeIfaceSet)
             {
                 Iface iface = ifaceManager.getIface(rangeIface.getSourceId(), rangeIface.getIfaceId());
                 if (iface != null) oldZones.add(iface.getZoneId());
             }
         }

        Date date1 = getDateParameter("date1");
        Date date2 = getDateParameter("date2");

        if(isDateCheckingEnabled("ActionUpdateContractAddress"))
        {
            Date olddate1 = null;
            Date olddate2 = null;

            if (oldAddress !=null)
            {
                olddate1 = TimeUtils.convertCalendarToDate(oldAddress.getDate1());
                olddate2 = TimeUtils.convertCalendarToDate(oldAddress.getDate2());
            }

            // Each new date is checked against the matching old one; for a new range the old dates
            // are null.
            if (!checkDatesByClosedDate(olddate1, date1) || !checkDatesByClosedDate(olddate2, date2))
                throw new BGException("Установленный период пересекается с закрытым периодом!");
        }

        address.setAddr1(addr1);
        address.setAddr2(addr2);
        address.setPort1(getIntParameter("port1", -1));
        address.setPort2(getIntParameter("port2", -1));
        address.setDate1(TimeUtils.convertDateToCalendar(date1));
        address.setDate2(TimeUtils.convertDateToCalendar(date2));
        address.setPlanId(getIntParameter("plan", 0));
        address.setMask(mask);

        // checkAddressRange returns null when the range is acceptable and otherwise a message that
        // is appended to the error.
        String checkResult = address.checkAddressRange();
        if (checkResult != null)
        {
            throw new BGException("Неверный диапазон адресов: " + checkResult);
        }

        List<RangeIface> ifaceList = null;
        try
        {
            // getIfaces turns the ifaces parameter into interface bindings; its BaseException is
            // rethrown as BGException so that the method keeps its declared exceptions.
            ifaceList = getIfaces(id,address, ifaces);
        }
        catch (BaseException e)
        {
            throw new BGException(e.getMessage());
        }

        for (RangeIface rangeIface : ifaceList) zones.add(rangeIface.getIface().getZoneId());

        // A single interface always passes; several must all share one zone, e.g. two in zone 5
        // pass, while zones 5 and 7 fail.
        if(ifaceList.size() > 1 && zones.size() > 1)
            throw new BGException("Ошибка зон интерфейсов");

        // ресурсы
        int resourceId = 0;
        // resourceId stays 0 unless the old or new interfaces touch zone -3; whichever value
        // results is stored on the range below.
        if (zones.contains(-3) || oldZones.contains(-3))
        {
            try
            {
                IPNResourceManager rm = new IPNResourceManager(con, mid);
                resourceId = rm.resourceAnalize(oldAddress, address);
            }
            catch (BaseException e)
            {
                throw new BGException(e.getMessage());
            }
        }
        // Only updates of existing ranges raise this event. A handler that sets updateRejected
        // aborts the request here, before the plan, links or range are written.
        if (oldAddress != null)
         {
             CommonEvent eventAction = new CommonEvent(cid, 0);
             eventAction.setParameter("rangeUpdated", "true");
             eventAction.setParameter("dateFrom",TimeUtils.convertCalendarToDate(address.getDate1()));
             eventAction.setParameter("dateTo",TimeUtils.convertCalendarToDate(address.getDate2()));
             eventAction.setParameter("mid", mid);
             eventAction.setParameter("rangeId", address.getID());
             EventProcessor.getProcessor().processEvent(con, eventAction);
             if (eventAction.getParameter("updateRejected") != null)
                 throw new BGMessageException
                 (" Изменяемый дипазон  содержит ip, для которых есть привязанные поинты  в модуле phone. ");
         }

        // A personal plan titled PERSONAL with type 1 is created only when links are given and the
        // range has none yet; its id is read from the plan after updatePlan.
        String serviceLink = getParameter("service_link", "");
        if (notBlankString(serviceLink) && address.getPersonalPlanId() <= 0)
         {
              ServiceLinkPlan plan = new ServiceLinkPlan();
              plan.setTitle("PERSONAL");
              plan.setType(1);
              planManager.updatePlan(plan);
              address.setPersonalPlanId(plan.getId());
         }

        // Once a personal plan exists its links are replaced by the ';'-separated tokens. A blank
        // service_link passes an empty list.
        if(address.getPersonalPlanId() > 0)
         {
             List<ServiceLink> serviceLinkList = new ArrayList<ServiceLink>();

             StringTokenizer st = new StringTokenizer(serviceLink,";");
             while(st.hasMoreTokens())
             {
                 String token = st.nextToken().trim();
                 ServiceLink link = new ServiceLink();
                 link.loadFromString(token);
                 serviceLinkList.add(link);
             }
             linkManager.updatePlanLinks(address.getPersonalPlanId(), serviceLinkList);
         }

        address.setComment(comment);
        address.setContractID(cid);
        address.setObjectId(objectId);
        address.setResourceId(resourceId);

        // For a new range the bindings below use the id that address holds after this save.
        manager.updateAddressRangeInfo(id, address);
        rangeIfaceManager.updateAddressRangeIfaces(address.getID(), ifaceList);
    }
}
