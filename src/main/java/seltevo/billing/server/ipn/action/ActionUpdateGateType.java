/*
 * Creates or updates a gate type from its title, config, comment, rule and script parameters, then
 * replaces the list of rule types bound to it. The script is validated first, and a failed check
 * stops the action unless novalid is set. For an id of 0 or less, the id held by the type after
 * saving is returned in a newid element.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.GateTypeManager;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.RuleTypeManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.common.Utils;

public class ActionUpdateGateType extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", 0);
        String title = getParameter("title", "");
        String config = getParameter("config", "");
        String comment = getParameter("comment", "");
        String rule = getParameter("rule", "");
        String rulesStr = getParameter("rules", "");
        String script = getParameter("script", "");
        
        boolean skipValidation = getBooleanParameter("novalid", false);
        
        // Title and config must be non-blank; comment, rule, rules and script may be empty.
        if (mid <= 0 || Utils.isBlankString(title) || Utils.isBlankString(config))
            throw new BGIllegalArgumentException();
        
        Script s = new Script();
        s.setScript(script);
        // If validation fails and novalid is false, the method returns without saving and without
        // an exception; with novalid=true an invalid script is saved.
        if (!validateScript(s) && !skipValidation)
            return;
        
        GateType type = new GateType();
        type.setId(id);
        type.setTitle(title);
        type.setComment(comment);
        type.setConfig(config);
        type.setRule(rule);
        type.setScript(script);
        
        new GateTypeManager(con, mid).updateType(type);
        
        if (id <= 0)
        {
            Element newid = createElement(rootNode, "newid");
            newid.setAttribute("id", String.valueOf(type.getId()));
        }
        
        RuleTypeManager ruleTypeManager = new RuleTypeManager(con, mid);
        List<RuleType> ruleList = new ArrayList<RuleType>();
        // rules is a comma-separated id list, e.g. "2,7" loads types 2 and 7; a non-numeric entry
        // makes Integer.valueOf throw NumberFormatException. An empty string leaves the list
        // empty, and it is still passed on.
        if (!Utils.isEmptyString(rulesStr))
        {
            String[] rules = rulesStr.split(",");
            for (String r : rules)
            {
                RuleType t = ruleTypeManager.getType(Integer.valueOf(r));
                ruleList.add(t);
            }
        }
        
        ruleTypeManager.updateGateRules(type.getId(), ruleList);    

    }
}
