/*
 * Generates rule text for an address list from a rule type and a gate type, and writes it as lines
 * under a rule element. rtid, gtid and mid must be positive, and address_list defaults to an empty
 * string. ManadGateWorker.generateRule produces the text, which stringToLines splits into lines.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.ManadGateWorker;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.GateTypeManager;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.RuleTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionGenerateRule extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        int rtid = getIntParameter("rtid", -1);
        int gtid = getIntParameter("gtid", -1);
        String addressList = getParameter("address_list", "");

        if (mid <= 0 || rtid <= 0 || gtid <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        Element rule = createElement(rootNode, "rule");

        RuleType type = new RuleTypeManager(con, mid).getType(rtid);
        GateType gateType = new GateTypeManager(con, mid).getType(gtid);

        // Only the rule type is checked: with an unknown rtid the rule element stays empty, while
        // a gate type that was not found is still passed on as null.
        if (type != null)
        {
            addRules(addressList, rule, type, gateType);
        }
    }

    protected void addRules(String addressList, Element rule, RuleType type, GateType gateType)
    {
        stringToLines(rule, ManadGateWorker.generateRule(addressList, gateType, type));
    }
}
