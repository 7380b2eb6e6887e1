/*
 * Checks a D-Link rule's ports before handing the save to the generic contract-rule action. The
 * ports taken from the new rule must be distinct within it and must not appear in any rule of
 * another contract on the same gate. Only when both checks pass does super.doAction() run, and it
 * saves ruleText.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.module.ipn.DlinkRuleOptions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionUpdateDlinkContractRule extends ActionUpdateContractRule
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int     fwid=getIntParameter("fwid",-1);

        // Stored in the inherited field so that the parent saves this value; id and rtid are read
        // and checked by the parent.
        ruleText=getParameter("rule");

        if (ruleText != null && cid >= 0 && fwid >= 0)
        {
            /*проверяем на возможность дублирования портов в одном правиле*/
                String[] newrule=DlinkRuleOptions.extractParams(ruleText);

                /*проверка правила на дублирование портов*/
                for (int i=0; i<newrule.length && newrule[i]!=null; i++)
                {
                    // Both loops stop at the first null entry, so only the leading non-null ports
                    // are compared; i != j skips a port's match with itself, e.g. ports 3, 5, 3
                    // fail on the second 3.
                    for (int j=0; j<newrule.length && newrule[j]!=null; j++)
                    {
                        if(newrule[i].equals(newrule[j]) && i!=j)
                            throw new BGException("Порт "+newrule[j]+" уже используется");
                    }
                }
                
                // Reads every stored rule on this gate, for all contracts.
                String query=
                        "SELECT * FROM ipn_user_gate_"+mid+
                        " WHERE fwid=?";
                PreparedStatement ps=con.prepareStatement(query);
                ps.setInt(1, fwid);
                ResultSet rs=ps.executeQuery();
                while(rs.next())
                {
                   // Rows of the same contract are skipped, so re-saving its own rule does not
                   // clash with the ports it already holds.
                   if (cid!=rs.getInt("cid")) //для своего правила не проверям
                   {
                       String[] rule=DlinkRuleOptions.extractParams(rs.getString("rule_txt"));
                       for (int i=0; i<rule.length && rule[i]!=null; i++)
                        {
                            for (int j=0; j<newrule.length && newrule[j]!=null; j++)
                            {
                                if(rule[i].equals(newrule[j]))
                                    throw new BGException("Порт "+newrule[j]+" уже используется");
                            }
                        }
                   }
               }
               ps.close();
           super.doAction();
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
