/*
 * Stores a placeholder rule with the text "empty" for contract cid on gate fwid. No rule type is
 * set and no user id is passed to the manager.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionUpdateEmptyContractRule extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String  id=getParameter("id");
        int     fwid=getIntParameter("fwid",-1);

        // A missing id or a negative contract or gate throws BGIllegalArgumentException and stores
        // nothing.
        if(id != null && cid >= 0 && fwid >= 0)
        {
        	UserGateRule ugr=new UserGateRule();
        	ugr.setContractID(cid);
        	ugr.setGateID(fwid);
            ugr.setRuleText("empty");

            new UserGateRuleManager(con, mid).updateUserGateRule(id, ugr);
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
