/*
 * Returns the text and rule type of one user gate rule, looked up by id, as a rule element.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение текста правил.
 */
public class ActionGetContractRule
    extends ActionBase
{
    public void doAction()
        throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        // Both a positive id and a module id other than -1 are required; otherwise
        // BGIllegalArgumentException is thrown. A rule that is not found adds nothing.
        if (id > 0 && mid != -1)
        {
            UserGateRule rule = new UserGateRuleManager(con, mid).getUserGateRule(id);

            if (rule != null)
            {
                Element ruleEl = createElement(rootNode, "rule");
                ruleEl.setAttribute("rtid", String.valueOf(rule.getRuleTypeId()));
                // The rule text is written as line content of the rule element through
                // stringToLines.
                stringToLines(ruleEl, rule.getRuleText());
            }
        }
        else throw new BGIllegalArgumentException();
    }
}
