/*
 * Runs the module's resource-use synchronization through IPNResourceManager. It takes no request
 * parameters, adds no output of its own, and does not check mid.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;

public class ActionSynchronizeResources extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        IPNResourceManager sb = new IPNResourceManager( con, mid );
        sb.syncResourceUse();
    }
}
