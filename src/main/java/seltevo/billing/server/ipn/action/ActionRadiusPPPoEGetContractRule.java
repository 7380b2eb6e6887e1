/*
 * Shows one stored PPPoE user rule as a table. Login and password go on the table element, and
 * each parsed sub-rule becomes a row with its rule type id and title, address, VRF and network
 * list. PPPoEUtils.parseRule splits the stored text, RuleTypeManager supplies type titles, and VRF
 * names come from the gate type's vrf.<id> options.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.GateTypeManager;
import seltevo.billing.server.ipn.bean.PPPoERule;
import seltevo.billing.server.ipn.bean.PPPoEUtils;
import seltevo.billing.server.ipn.bean.RuleTypeManager;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionRadiusPPPoEGetContractRule  extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        int gtid = getIntParameter("gtid", -1);

        if (id <= 0 || gtid <= 0 || mid == -1)
            throw new BGIllegalArgumentException();

        UserGateRule userGateRule = new UserGateRuleManager(con, mid).getUserGateRule(id);
        RuleTypeManager man = new RuleTypeManager( con, mid );
        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        // An unknown rule id is not an error; the answer is then an empty table without login or
        // pswd attributes.
        if(userGateRule != null)
        {
            PPPoEUtils.PPPoELogin login = PPPoEUtils.parseRule(userGateRule.getRuleText());

            table.setAttribute("login", login.login  );
            table.setAttribute("pswd", login.pswd );
            
            for(PPPoERule rule : login.ruleList)
            {
                Element row = createElement(data, "row");
                row.setAttribute("ID", String.valueOf( rule.getRuleTypeId() ));
                row.setAttribute("realm", man.getType( rule.getRuleTypeId() ).getTitle() );
                row.setAttribute("address", rule.getIp() );

                // The gate type comes from gtid, not from the stored rule, so VRF names follow the
                // gate type the caller chose.
                GateType gateType = new GateTypeManager(con, mid).getType(gtid);
                row.setAttribute( "vrfID", String.valueOf(rule.getVrfId()));
                row.setAttribute( "vrf", gateType.getConfigOption( "vrf."+rule.getVrfId() ));

                StringBuilder sb = new StringBuilder();

                // Nets are rendered as a comma-separated list. Nets parsed into a and b build "a,
                // b, ", then the last two characters are cut, giving "a, b". Blank nets leave the
                // attribute empty.
                if(rule.getNets().trim().length() > 0)
                {
                    List<String> _nets = Utils.stringToList(rule.getNets());

                    for(String _net : _nets)
                    {
                        sb.append( _net );
                        sb.append( ", ");
                    }
                }

                if(sb.length() > 0)
                    sb.setLength(sb.length()-2);

                row.setAttribute("net_list", sb.toString() );
            }
        }
    }
}
