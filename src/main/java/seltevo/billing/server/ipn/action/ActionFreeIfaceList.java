/*
 * Lists the interfaces of a gate that are free for cid. It collects every interface named in the
 * rule texts of other contracts on that gate and passes them as the used set to buildIfaceList.
 * mid, cid and the gate parameter must all be positive, otherwise BGIllegalArgumentException is
 * thrown.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionFreeIfaceList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int gateId = getIntParameter("gate", -1);

        if (mid <= 0 || cid <= 0 || gateId <= 0)
            throw new BGIllegalArgumentException();

        UserGateRuleManager ugrm = new UserGateRuleManager(con, mid);

        List<UserGateRule> ruleList = ugrm.getUserGateRulesForGate(gateId);

        Set<String> usedIfaces = new HashSet<String>();
        for (UserGateRule userRule : ruleList)
        {
            // Rules belonging to cid itself are skipped, so its own interfaces are not treated as
            // used.
            if (userRule.getContractID() != cid)
            {
                // The rule text is split on commas with any surrounding spaces; for example, "eth0
                // , eth1" adds eth0 and eth1.
                Collections.addAll(usedIfaces, userRule.getRuleText().split("\\s*,\\s*"));
            }
        }

        buildIfaceList(gateId, usedIfaces);
    }

}
