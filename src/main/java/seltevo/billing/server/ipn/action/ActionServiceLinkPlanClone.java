/*
 * Copies a service link plan. A new plan record is written with the source title plus a copy
 * suffix, the source's links are copied to the new plan id, and that id is returned in rootNode's
 * id attribute. Id 0 stands for the default plan, which has no stored record and gets a fixed
 * title.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.ServiceLinkManager;
import seltevo.billing.server.ipn.bean.ServiceLinkPlan;
import seltevo.billing.server.ipn.bean.ServiceLinkPlanManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionServiceLinkPlanClone extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter( "id", 0 );

        if( id >= 0 && mid > 0 )
        {
            ServiceLinkManager slManager = new ServiceLinkManager( con, mid );
            ServiceLinkPlanManager slpManager = new ServiceLinkPlanManager( con, mid );
            ServiceLinkPlan slp = null;

            if( id > 0 )
            {
                slp = slpManager.getPlanById( id );

                if( slp == null )
                {
                    throw new BGException( "План не найден!" );
                }
                slp.setTitle( slp.getTitle() + " копия" );
            }
            else
            {
                slp = new ServiceLinkPlan();
                slp.setTitle( "План по умолчанию копия" );
            }
            // Resetting the id to 0 makes updatePlan store a new plan, and its id is read back
            // from the same object, so the source plan is left unchanged.
            slp.setId( 0 );
            slpManager.updatePlan( slp );

            int pid = slp.getId();

            // copyLinks takes the source id, which may be 0, and the new pid; it must run after
            // updatePlan so that pid is set.
            slManager.copyLinks( id, pid );

            rootNode.setAttribute( "id", String.valueOf( pid ) );
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
