/*
 * Returns one rule type as a rule_type element that holds its title, its data text and its comment
 * text.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.RuleTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение информации о типе правила.
 */
public class ActionGetRuleType
    extends ActionBase
{
    public void doAction()
        throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        // Both a positive id and a positive module id are required; otherwise
        // BGIllegalArgumentException is thrown.
        if (id > 0 && mid > 0)
        {
            RuleType type = new RuleTypeManager(con, mid).getType(id);

            // A type that is not found leaves the reply empty instead of raising an error.
            if (type != null)
            {
                Element typeEl = createElement(rootNode, "rule_type");

                typeEl.setAttribute("title", type.getTitle());
                Element data = createElement(typeEl, "data");
                // The data and comment texts each go into their own child element as lines.
                stringToLines(data, type.getData());

                Element comment = createElement(typeEl, "comment");
                stringToLines(comment, type.getComment());
            }
        }
        else throw new BGIllegalArgumentException();
    }
}
