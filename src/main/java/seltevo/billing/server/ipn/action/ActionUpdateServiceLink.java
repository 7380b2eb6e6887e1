/*
 * Builds a service link for a plan from the string form in data, checks its ToS/DiffServ mask and
 * saves it.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.ServiceLink;
import seltevo.billing.server.ipn.bean.ServiceLinkManager;

import java.sql.SQLException;

import ru.seltevo.common.Utils;

public class ActionUpdateServiceLink extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int  id = getIntParameter("id", 0);
        int  plan = getIntParameter("plan", 0);
        String data = getParameter("data");

        if (mid <= 0 || isBlankString(data))
            throw new BGException("Ошибка параметров в запросе");
        
        ServiceLink sl = new ServiceLink();
        sl.setID(id);
        sl.setPlanId(plan);
        sl.loadFromString(data);
        
        // The ToS/DiffServ part, when present, must be groups of 3, 3 and 2 characters from 0, 1
        // and x, e.g. 110.010.xx passes while 110.010.x does not.
        if (Utils.notBlankString(sl.getDiffServString())
            && !sl.getDiffServString().matches("\\A[01x]{3}\\.[01x]{3}\\.[01x]{2}\\z"))
            throw new BGException("Маска ToS/DiffServ должна соответствовать шаблону "
                        +"000.000.00. Например, 110.010.xx");
        
        // For id 0 without a comment, the link's toString text becomes its comment.
        if (id == 0 && isBlankString(sl.getComment()))
            sl.setComment(sl.toString());
            
        new ServiceLinkManager(con, mid).updateServiceLink(sl);
    }
}
