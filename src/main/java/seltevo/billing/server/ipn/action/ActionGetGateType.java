/*
 * Returns one gate type as a gate_type element that holds its title and four multi-line texts:
 * comment, config, rule and script.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.GateTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение информации о типе шлюза.
 */
public class ActionGetGateType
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
            GateType type = new GateTypeManager(con, mid).getType(id);

            // A type that is not found leaves the reply empty instead of raising an error.
            if (type != null)
            {
                Element typeEl = createElement(rootNode, "gate_type");

                typeEl.setAttribute("title", type.getTitle());
                Element comment = createElement(typeEl, "comment");
                // Each text gets its own child element, and stringToLines writes the text into it
                // as lines.
                stringToLines(comment, type.getComment());

                Element config = createElement(typeEl, "config");
                stringToLines(config, type.getConfig());

                Element rule = createElement(typeEl, "rule");
                stringToLines(rule, type.getRule());

                Element script = createElement(typeEl, "script");
                stringToLines(script, type.getScript());
            }
        }
        else throw new BGIllegalArgumentException();
    }
}
