/*
 * Changes the module status of one contract through IPNContractStatusManager for the current user,
 * then echoes the new status as a status attribute on a gate element.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.IPNContractStatusManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionSetContractStatus extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int cid = getIntParameter( "cid", -1 );
        int status_new = getIntParameter( "status", -1 );

        // Missing parameters default to -1 and are rejected, as is any status above 4; any other
        // value up to 4 is accepted.
        if( cid != -1 && mid != -1 && status_new != -1 && status_new <= 4 )
        {
            IPNContractStatusManager statusManager = new IPNContractStatusManager( con, mid, moduleSetup );
            
            // The element below is added only after changeStatus returns without an exception.
            statusManager.changeStatus( cid, status_new, userID, true );
			Element status = createElement( rootNode, "gate" );
			status.setAttribute( "status", status_new + "" );
        }
        else
        {
            throw new BGException( "Error: cid=" + cid + "; mid=" + mid + "; status=" + status_new );
        }
    }
}
