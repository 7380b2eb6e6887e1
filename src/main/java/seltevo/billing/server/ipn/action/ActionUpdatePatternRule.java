/*
 * Saves a pattern rule with a title and pattern under the id given in pid.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.PatternRule;
import seltevo.billing.server.ipn.bean.PatternRuleManager;

import java.sql.SQLException;

public class ActionUpdatePatternRule extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String  pid = getParameter("pid");
        String  title = getParameter("title");
        String  pattern = getParameter("pattern");

        // A missing parameter or a negative mid is ignored without an error, so nothing is stored
        // and the caller gets no exception.
        if(mid >= 0 && pid != null && pattern != null && title != null)
        {
            PatternRule pr = new PatternRule();
            pr.setTitle(title);
            pr.setPattern(pattern);
            new PatternRuleManager(con, mid).updatePatternRule(pid, pr);
        }
    }
}
