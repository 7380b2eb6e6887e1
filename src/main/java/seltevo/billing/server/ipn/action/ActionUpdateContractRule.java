/*
 * Creates or updates one user gate rule for contract cid on gate fwid with rule type rtid,
 * recording the acting user's id. A subclass can set ruleText to replace the raw rule parameter.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionUpdateContractRule extends ActionBase
{
    /* перемнная добавлена для того, чтобы можно было пеередать
       распарсеное и пересобранное правило и провести дополнительную проверку */
    protected String ruleText;
    
    @Override
    public void doAction() throws SQLException, BGException
    {
        String  id=getParameter("id");
        int     fwid=getIntParameter("fwid",-1);
        int     ruleType=getIntParameter("rtid",-1);
        String  rule=getParameter("rule");

        // A ruleText set by a subclass before it calls this method takes precedence over the rule
        // parameter.
        if (ruleText!=null)
        {
            rule=ruleText;
        }

        // id, rule and non-negative contract, gate and rule type are all required; otherwise
        // BGIllegalArgumentException is thrown and nothing is stored.
        if(id != null && rule != null && cid >= 0 && fwid >= 0 && ruleType >= 0)
        {
            UserGateRule ugr=new UserGateRule();
            ugr.setContractID(cid);
            ugr.setRuleTypeId(ruleType);
            ugr.setRuleText(rule);
            ugr.setGateID(fwid);
            new UserGateRuleManager(con, mid).updateUserGateRule(id, ugr, userID.intValue());
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
