/*
 * Saves a PPPoE user rule for cid on gate fwid, with login and password prefixed to the rule text.
 * The id stays a string for updateUserGateRule. It is parsed to an int only to skip the edited
 * rule in the duplicate-login search over all rules of the gate.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionRadiusPPPoEUpdateContractRule extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        String id = getParameter("id");
        int _id = Utils.parseInt(id, -1);
        int fwid = getIntParameter("fwid", -1); // gate id
        int rtid = getIntParameter("rtid", -1); // rule type id
        String rule = getParameter("rule");

        if(id != null && rule != null && cid >= 0 && fwid >= 0 && rtid >= 0)
        {

            String login = getParameter("login");
            String pswd = getParameter("pswd");

            if(!Utils.isEmptyString(login) && !Utils.isEmptyString(pswd))
            {
                // Tabs and spaces are refused because the tab separates fields in the stored text,
                // and the duplicate check below matches on login plus tab.
                if (!(login.contains("\t") || pswd.contains("\t")) && !(login.contains(" ") || pswd.contains(" ")))
                {
                    UserGateRuleManager man = new UserGateRuleManager(con, mid);
                    List<UserGateRule> userGateRuleList = man.getUserGateRulesForGate( fwid );

                    // текст правила начинается с логина, за которым следует табуляция
                    for(UserGateRule userRule : userGateRuleList)
                    {
                        String rul = userRule.getRuleText();
                        // For login user1, a stored text starting "user1\t" is a clash unless it
                        // belongs to the rule being edited. "user10\t" is not a clash, because the
                        // tab ends the login.
                        if(rul.startsWith(login + "\t") && userRule.getID() != _id){
                            userGateRuleList.clear();
                            throw new BGException("Такой логин уже существует!");
                        }
                    }

                    userGateRuleList.clear();

                    // Stored layout is login, tab, password, two tabs, then the submitted rule
                    // text, e.g. user1\tsecret\t\t followed by the rule.
                    rule = login + "\t" + pswd + "\t\t" + rule;

                    UserGateRule ugr = new UserGateRule();

                    ugr.setContractID( cid );
                    ugr.setRuleTypeId( rtid );
                    ugr.setRuleText( rule );
                    ugr.setGateID( fwid );

                    man.updateUserGateRule(id, ugr);
                }else
                    throw new BGException("Логин и пароль не должны содержать знаки табуляции и пробелы");
            }
            else
                throw new BGException("Поля логин и пароль не должны быть пустыми");
        }
        else throw new BGIllegalArgumentException();
    }
}
