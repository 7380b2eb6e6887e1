/*
 * Deletes one service link by id through ServiceLinkManager. A non-positive id raises a plain
 * BGException with a generic parameter-error message, rather than the BGIllegalArgumentException
 * some sibling actions use.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.ServiceLinkManager;

import java.sql.SQLException;

public class ActionDeleteServiceLink extends ActionBase
{

    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        if (id > 0)
        {
            ServiceLinkManager manager = new ServiceLinkManager(con, mid);
            manager.deleteServiceLink(id);
        }
        else
        {
            throw new BGException("Ошибка в параметрах запроса");
        }
    }
}
