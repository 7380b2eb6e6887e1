/*
 * Generates the rule text for an SSH-managed Cisco switch gate. It reads the parent of gate "gid"
 * and looks up the VLAN assigned to the contract on that parent. It wraps the address list in a
 * CiscoRule, and the generated text is split into lines under the rule element.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.VlanManager;
import seltevo.billing.server.ipn.vlan.CiscoSSHSwitchGateWorker;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.modules.ipn.common.bean.CiscoRule;

public class ActionCiscoSSHSwitchGenerateRule
    extends ActionGenerateRule
{
    @Override
    protected void addRules( String addressList, Element rule, RuleType type, GateType gateType )
    {
        VlanManager vlalManager = new VlanManager( mid, con );

        int gid = getIntParameter( "gid", -1 );
        int parentGateId = new GateManager( con, mid ).getGateByID( gid ).getParentId();

        int vid = vlalManager.getVlan( parentGateId, cid );

        CiscoRule ciscoRule = new CiscoRule( addressList );

        stringToLines( rule, CiscoSSHSwitchGateWorker.generateRule( ciscoRule, vid, gateType, type ) );
    }
}
