/*
 * Creates or renames a service link plan from the id and title parameters and returns the stored
 * id in rootNode's id attribute.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.ServiceLinkPlan;
import seltevo.billing.server.ipn.bean.ServiceLinkPlanManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionServiceLinkPlanUpdate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter( "id", 0 );
        String title = getParameter( "title" );

        // An id of 0, which is also the default when absent, passes this check; a blank or missing
        // title is rejected.
        if( id >= 0 && mid > 0 && !isBlankString( title ) )
        {
            ServiceLinkPlan slp = new ServiceLinkPlan();

            slp.setId( id );
            // Type is fixed at 0, the value the plan list action queries.
            slp.setType( 0 );
            slp.setTitle( title );

            new ServiceLinkPlanManager( con, mid ).updatePlan( slp );

            // The id is read from the plan object after updatePlan, the same way the clone action
            // gets its new id.
            rootNode.setAttribute( "id", String.valueOf( slp.getId() ) );
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
