/*
 * Deletes one pattern rule through PatternRuleManager when pid is positive; a missing or
 * non-positive pid does nothing and raises no error.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.PatternRuleManager;

import java.sql.SQLException;

/**
 * Удаление правила из шаблона
 */
public class ActionDeletePatternRule extends ActionBase
{

    public void doAction() throws SQLException, BGException
    {
        int pid = getIntParameter("pid", -1);

        if (pid > 0)
        {
            new PatternRuleManager(con, mid).deletePatternRule(pid);
        }
    }
}
