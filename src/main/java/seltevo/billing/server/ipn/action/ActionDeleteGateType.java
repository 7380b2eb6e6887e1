/*
 * Deletes a gate type unless gates still use it, then calls updateGateRules with an empty list for
 * the same type id. When gates do use the type, the error message lists some of their titles and
 * the action throws before deleting anything.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.GateTypeManager;
import seltevo.billing.server.ipn.bean.RuleTypeManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDeleteGateType extends ActionBase
{

    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        // Both the type id and the module id must be positive; otherwise
        // BGIllegalArgumentException is thrown.
        if (id > 0 && mid > 0)
        {
            List<Gate> lg = (new GateManager(con, mid)).getGateByTypeID(id);
            if (lg.size() > 0)
            {
                StringBuilder sb = new StringBuilder(2048);
                sb.append("Тип используется, нельзя его удалить!\n");
                // Lists at most five titles: at index 4 the fifth title is appended, then the
                // total count, and the loop stops. For example, 7 gates show five titles followed
                // by "... (всего7 шлюзов)".
                for (int i = 0; i < lg.size(); i++)
                {
                    sb.append("\n").append(lg.get(i).getTitle());
                    if (i >= 4)
                    {
                        sb.append("\n... (всего").append(lg.size()).append(" шлюзов)");
                        break;
                    }
                }

                throw new BGException(sb.toString());
            }

            (new GateTypeManager(con, mid)).deleteType(id);
            // the type's rule-type links go with it, so those rule types can be deleted
            (new RuleTypeManager(con, mid)).updateGateRules(id, new ArrayList<>());
        }
        else
            throw new BGIllegalArgumentException();
    }
}
