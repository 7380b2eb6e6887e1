/*
 * Specialises ActionGenerateRule so that each rule's text comes from
 * MikrotikGateWorker.generateRule for the current cid and is split into lines under the rule
 * element.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.server.ipn.MikrotikGateWorker;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.RuleType;

import org.w3c.dom.Element;

public class ActionMikrotikGenerateRule extends ActionGenerateRule
{
    @Override
    protected void addRules(String addressList, Element rule, RuleType type, GateType gateType )
    {
        stringToLines(rule, MikrotikGateWorker.generateRule( addressList, gateType, type, cid ));
    }
}
