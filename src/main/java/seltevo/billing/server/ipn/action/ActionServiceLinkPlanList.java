/*
 * Lists the module's service link plans under rootNode through buildList, throwing an
 * illegal-argument error when mid is not positive.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.ServiceLinkPlan;
import seltevo.billing.server.ipn.bean.ServiceLinkPlanManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionServiceLinkPlanList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        if( mid > 0 )
        {
            ServiceLinkPlanManager slpManager = new ServiceLinkPlanManager( con, mid );

            // The argument 0 matches the type value that the plan update action stores on every
            // plan it saves.
            List<ServiceLinkPlan> list = slpManager.getPlanList( 0 );

            buildList( rootNode, list );
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
