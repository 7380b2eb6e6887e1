/*
 * Deletes a rule type through RuleTypeManager, whose deleteType returns false when it declines;
 * that false becomes a BGException for the user.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.RuleTypeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDeleteRuleType extends ActionBase
{

    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        // A non-positive type id or module id gives BGIllegalArgumentException.
        if (id > 0 && mid > 0)
        {
            if (!(new RuleTypeManager(con, mid)).deleteType(id))
                throw new BGException("Нельзя удалить используемое правило");
        }
        else
            throw new BGIllegalArgumentException();
    }
}
