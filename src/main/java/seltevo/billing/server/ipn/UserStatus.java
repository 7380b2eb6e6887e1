/*
 * Plain data holder handed to gate workers: a contract's status, for which both shown workers
 * treat 0 as enabled, and the gate rule to apply.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.UserGateRule;

public class UserStatus
{
    public Integer contractId;

    public Integer status;

    public RuleType ruleType;
    
    public UserGateRule rule;

    @Deprecated
    public int mid = -1;

    @Deprecated
    public GateType gateType;
}
