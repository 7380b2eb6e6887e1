/*
 * Returns one address range, looked up by its id, as an address element. The element carries the
 * range's fields, its interfaces and the service links of its personal plan. The range comes from
 * AddressRangeManager, the interfaces from RangeIfaceManager and the links from
 * ServiceLinkManager, all built on the same connection and module id.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.RangeIface;
import seltevo.billing.server.ipn.bean.RangeIfaceManager;
import seltevo.billing.server.ipn.bean.ServiceLink;
import seltevo.billing.server.ipn.bean.ServiceLinkManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;
import ru.seltevo.common.Utils;

/**
 * Получение данных об адресной привязке.
 */
public class ActionGetContractAddress
    extends ActionBase
{

    public void doAction()
        throws SQLException, BGException
    {
        String id = getParameter("id");
        // Both an id parameter and a module id of zero or more are required; otherwise the request
        // fails with a BGException that names both values.
        if (id != null && mid >= 0)
        {
            Element address = createElement(rootNode, "address");
            address.setAttribute("resource_only", moduleSetup.getBoolean("address.resource.only", false) ? "true" : "false");
            // Utils.parseInt is given -1 as the fallback, and that value is passed on to both
            // lookups below.
            int intID = Utils.parseInt(id, -1);

            AddressRange ar = new AddressRangeManager(con, mid).getAddressRange(intID);
            // When no range has this id, the reply holds an address element with only the
            // resource_only attribute.
            if (ar != null)
            {
                address.setAttribute("object_id", String.valueOf(ar.getObjectId()));
                address.setAttribute("addr1", String.valueOf(ar.getAddr1()));
                address.setAttribute("addr2", String.valueOf(ar.getAddr2()));
                address.setAttribute("port1", String.valueOf(ar.getPort1()));
                address.setAttribute("port2", String.valueOf(ar.getPort2()));
                address.setAttribute("comment", ar.getComment());
                address.setAttribute("date1", TimeUtils.format(ar.getDate1(), "dd.MM.yyyy"));
                address.setAttribute("date2", TimeUtils.format(ar.getDate2(), "dd.MM.yyyy"));
                address.setAttribute("plan", String.valueOf(ar.getPlanId()));
                address.setAttribute("mask", String.valueOf(ar.getMask()));

                StringBuffer ifaces = new StringBuffer();
                // Interfaces are joined as sourceId_ifaceId pairs separated by commas, for example
                // 1_5,2_7; a range with no interfaces gets an empty ifaces attribute.
                for (RangeIface rangeIface : new RangeIfaceManager(con, mid).getAdressRangeIfaces(intID))
                {
                    if (ifaces.length() != 0)
                        ifaces.append(",");
                    ifaces.append(rangeIface.getSourceId()).append("_").append(rangeIface.getIfaceId());
                }
                address.setAttribute("ifaces", ifaces.toString());

                // получение информации о линках персональных услуг
                Element serviceLink = createElement(address, "service_link");
                Element data = createElement(serviceLink, "data");
                // The service_link and data elements are always added, but the link table is
                // filled only when the range has a personal plan id above zero.
                if (ar.getPersonalPlanId() > 0)
                {
                    List<ServiceLink> linkList = new ServiceLinkManager(con, mid).getServiceLinkList(ar.getPersonalPlanId(), -1, null);
                    createServiceLinkTable(data, linkList);
                }

            }
        }
        else throw new BGException("Ошибка в параметрах запроса id=" + id + "; mid=" + mid);
    }
}
