/*
 * Builds gate rule text for a Cisco VLAN gate: it finds the VLAN bound to the contract on the
 * parent gate and passes it, with the address and rule and gate types, to CiscoVlanGateWorker,
 * whose text is split into lines inside the rule element.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.VlanManager;
import seltevo.billing.server.ipn.vlan.CiscoVlanGateWorker;

import org.w3c.dom.Element;

public class ActionCiscoVlanGenerateRule extends ActionGenerateRule
{
    @Override
    protected void addRules(String ip, Element rule, RuleType type, GateType gateType)
    {
        VlanManager manager = new VlanManager(mid, con);

        int gid = getIntParameter("gid", -1);
        // When the request has no parentGid, the parent is taken from the gate named by gid.
        int parentGateId = getIntParameter("parentGid", -1);
        if (parentGateId < 0)
        {
            parentGateId = new GateManager(con, mid).getGateByID(gid).getParentId();
        }

        // The VLAN is looked up by the parent gate and the contract id cid, not by gid itself.
        int vid = manager.getVlan(parentGateId, cid);

        stringToLines(rule, CiscoVlanGateWorker.generateRule(ip, gateType, type, vid));
    }
}
