/*
 * Request action that returns the contracts UserGateRuleManager reports for the gateId request
 * parameter, which is 0 when absent.
 */
package ru.seltevo.bgbilling.modules.ipn.server.action;

import seltevo.billing.server.ipn.bean.UserGateRuleManager;

import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.action.Action;

public class ActionGateContract
    extends Action
{
    public List<String> getContractMonitor()
    {
        int gateId = req.getInt( "gateId", 0 );
        return new UserGateRuleManager( con, mid ).getGateContracts( gateId );
    }
}
