/*
 * Deletes an address range from a contract after several checks. It first raises a CommonEvent so
 * that event handlers can veto the deletion. It then verifies that the range's period lies within
 * the period of its IP resource. Any personal plan is removed along with its service links, then
 * the range is deleted and range-interface links are cleaned up.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.IPNResourceManager;
import seltevo.billing.server.ipn.bean.Iface;
import seltevo.billing.server.ipn.bean.IfaceManager;
import seltevo.billing.server.ipn.bean.RangeIface;
import seltevo.billing.server.ipn.bean.RangeIfaceManager;
import seltevo.billing.server.ipn.bean.ServiceLinkManager;
import seltevo.billing.server.ipn.bean.ServiceLinkPlanManager;
import seltevo.billing.server.script.bean.event.CommonEvent;
import seltevo.billing.server.script.bean.event.EventProcessor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;

public class ActionDeleteContractAddress extends ActionBase
{

    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        // An id of 0 is accepted, while mid must be positive; a negative id, including the default
        // for a missing parameter, ends in BGIllegalArgumentException.
        if (id >= 0 && mid > 0)
        {
            AddressRangeManager addressManager = new AddressRangeManager(con, mid);
            AddressRange range = addressManager.getAddressRange(id);
            //проверка для модуля phone
            //вызываем событие, которое проверяет, есть ли ip на диапазоне
             int contractId = cid;
            //у вертикальных договоров суб диапазон вешается на вышестоящий договор
             ContractManager contMan = new ContractManager(con);
             Contract contract = contMan.getContractByID(cid);
             // For either kind of sub-contract the event carries the super contract's id; every
             // other contract uses cid itself.
             if (contract.isDependSub() || contract.isIndependSub())
             {
                 Contract superContract = contMan.getContractByID(contract.getSuperId());
                 contractId = superContract.getID();
             }
            CommonEvent eventAction = new CommonEvent(contractId, 0);
            eventAction.setParameter("rangeDeleted", "true");
            eventAction.setParameter("rangeId", id);
            eventAction.setParameter("mid", mid);
            // Handlers veto the deletion by setting deleteRejected on the event. Any non-null
            // value throws here, before anything has been changed.
            EventProcessor.getProcessor().processEvent(con, eventAction);
            if (eventAction.getParameter("deleteRejected") != null)
            {
                String msg = " Удаляемый дипазон  содержит ip, для которых есть привязанные поинты  в модуле phone ";
                throw new BGException(msg);
            }
            

            IfaceManager ifaceManager = new IfaceManager(con, mid);
            //запоминаем список зон, в которых проходит маршрут

            Set<Integer> oldZones = new HashSet<Integer>();

            RangeIfaceManager rangeIfaceManager = new RangeIfaceManager(con, mid);
            Set<RangeIface> rangeIfaceSet = rangeIfaceManager.getAdressRangeIfaces(range.getID());
            for (RangeIface rangeIface : rangeIfaceSet)
            {
                Iface iface = ifaceManager.getIface(rangeIface.getSourceId(), rangeIface.getIfaceId());
                if (iface != null)
                    oldZones.add(iface.getZoneId());
            }

            //проверка, что удаляем для существующего ресурса
            if (range.getResourceId() > 0)
            {
                IPNResourceManager resourceManager = new IPNResourceManager(con, mid);
                IPResourceRange res = resourceManager.getResource(range.getResourceId());
                if (res != null)
                {
                    // Throws when the range's period is not inside the resource's period, and
                    // names the range's first and last addresses as strings. A resource id that
                    // resolves to no resource skips this check.
                    if (!TimeUtils.periodInRange(range.getDate1(), range.getDate2(),
                            TimeUtils.convertDateToCalendar(res.getDateFrom()), TimeUtils.convertDateToCalendar(res.getDateTo())))
                        throw new BGException("Удаляемый диапазон " + IPUtils.convertLongIpToString(range.getAddr1()) + "-" + IPUtils.convertLongIpToString(range.getAddr2())
                            +" выходит за период действия ресурса!");
                }
            }

            // Only a range with a positive personal plan id has a plan to remove.
            if (range.getPersonalPlanId() > 0)
            {
                // delete service link
                ServiceLinkPlanManager planManager = new ServiceLinkPlanManager(con, mid);
                planManager.deletePlan(range.getPersonalPlanId());

                ServiceLinkManager serviceLinkManager = new ServiceLinkManager(con, mid);
                // Passing an empty list leaves the deleted plan with no service links.
                serviceLinkManager.updatePlanLinks(range.getPersonalPlanId(), new ArrayList<>());
            }

            addressManager.deleteContractAddressRange(id);

            // deleteWrongRangeIfaces runs only after the range row has been deleted, so its
            // cleanup finds the range already gone.
            rangeIfaceManager = new RangeIfaceManager(con, mid);
            rangeIfaceManager.deleteWrongRangeIfaces();
        }
        else
            throw new BGIllegalArgumentException();
    }
}
