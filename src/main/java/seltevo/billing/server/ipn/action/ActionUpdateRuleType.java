/*
 * Creates or updates a rule type with title, data and comment; the id defaults to 0 when absent.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.RuleTypeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateRuleType extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", 0);
        String title = getParameter("title");
        String data = getParameter("data");
        String comment = getParameter("comment", "");
        
        // Only mid and a non-blank title are required; data may be null and comment defaults to
        // the empty string.
        if (mid <= 0 || Utils.isBlankString(title))
            throw new BGIllegalArgumentException();
        
        RuleType type = new RuleType();
        type.setId(id);
        type.setTitle(title);
        type.setData(data);
        type.setComment(comment);
        
        new RuleTypeManager(con, mid).updateType(type);
    }
}
