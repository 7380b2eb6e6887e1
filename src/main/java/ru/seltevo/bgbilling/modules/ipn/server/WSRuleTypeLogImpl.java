/*
 * Server side of the rule change log web service. Each call builds a RuleTypeLogManager on the
 * inherited con and mid and returns its list for the given contract and gate unchanged.
 */
package ru.seltevo.bgbilling.modules.ipn.server;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.kernel.base.server.ws.AbstractService;
import ru.seltevo.bgbilling.modules.ipn.common.WSRuleTypeLog;
import ru.seltevo.bgbilling.modules.ipn.common.bean.RuleTypeLog;
import ru.seltevo.bgbilling.modules.ipn.server.bean.RuleTypeLogManager;

@WebService(endpointInterface = "ru.seltevo.bgbilling.modules.ipn.common.WSRuleTypeLog")
public class WSRuleTypeLogImpl
    extends AbstractService
    implements WSRuleTypeLog
{
    @Override
    public List<RuleTypeLog> logList( int cid, int gateId )
    {
        RuleTypeLogManager man = new RuleTypeLogManager( con, mid );
        return man.list( cid, gateId );
    }
}
