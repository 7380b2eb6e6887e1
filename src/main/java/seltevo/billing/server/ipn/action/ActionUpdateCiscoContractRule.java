/*
 * Prepares a Cisco contract rule before the inherited contract rule update saves it. The rule text
 * must name an ACL. When the text gives no positive starting position, the first free position is
 * found from that ACL's settings in the gate configuration and from the positions already used by
 * the gate's rules. That position is written back into the text, and only then is super.doAction
 * called.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.module.ipn.CiscoRuleOptions;
import seltevo.billing.server.ipn.bean.AclOptions;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.DefaultSetup;

public class ActionUpdateCiscoContractRule extends ActionUpdateContractRule
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int fwid = getIntParameter( "fwid", -1 );

        // ruleText is inherited, and super.doAction runs after it is set here, so any rewrite
        // below reaches the parent's save.
        ruleText = getParameter( "rule" );

        if( ruleText != null && cid >= 0 && fwid >= 0 )
        {
            CiscoRuleOptions ruleOptions = CiscoRuleOptions.extractParams( ruleText );

            if( ruleOptions.aclId <= 0 )
            {
                throw new BGException( "Не выбран ACL" );
            }

            // A positive fromPos in the text is kept as given, and if the gate is not found the
            // text also goes on unchanged.
            if( ruleOptions.fromPos <= 0 )
            {
                Gate gate = new GateManager(con, mid).getGateByID( fwid );

                UserGateRuleManager ugrm = new UserGateRuleManager( con, mid );

                if( gate != null )
                {
                    Map<Integer, AclOptions> aclMap = AclOptions.getAclMapById( new DefaultSetup( gate.getConfig(), "\r\n" ) );
                    final AclOptions options = aclMap.get( ruleOptions.aclId );

                    Set<Integer> usedPos = new HashSet<Integer>();
                    // Only positions at or above the ACL's starting position are collected, since
                    // the search below never looks lower.
                    for( UserGateRule rule : ugrm.getUserGateRulesForGate( fwid ) )
                    {
                        CiscoRuleOptions params = CiscoRuleOptions.extractParams( rule.getRuleText() );
                        if( params.fromPos >= options.fromPos )
                        {
                            usedPos.add( params.fromPos );
                        }
                    }

                    int pos = options.fromPos;
                    // The search steps by onContact from the ACL start. With a start of 100, a
                    // step of 10 and used positions 100 and 110, pos becomes 120.
                    while( usedPos.contains( pos ) )
                    {
                        pos += options.onContact;
                    }

                    ruleOptions.fromPos = pos;
                    // Old position parameters are cleared before the chosen ones are added, so the
                    // text holds a single set.
                    ruleText = CiscoRuleOptions.addParams( CiscoRuleOptions.clearFromParams( ruleText ), ruleOptions );
                }
            }

            super.doAction();
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
