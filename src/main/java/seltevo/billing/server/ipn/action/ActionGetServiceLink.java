/*
 * Returns one service link, looked up by id, serialized into a single data attribute.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.ServiceLink;
import seltevo.billing.server.ipn.bean.ServiceLinkManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Загрузка параметров шаблона.
 */
public class ActionGetServiceLink
    extends ActionBase
{

    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // The id is passed to the manager without a range check; a missing parameter becomes -1.
        int id = getIntParameter("id", -1);

        ServiceLink sl = new ServiceLinkManager(con, mid).getServiceLink(id);

        // When no link is found, no service_link element is added.
        if (sl != null)
        {
            Element service_link = createElement(rootNode, "service_link");

            service_link.setAttribute("data", sl.serializeToString());
        }
    }
}
