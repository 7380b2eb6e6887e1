/*
 * Action that only calls the inherited createDetail method and passes its SQL and billing
 * exceptions up to the caller.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;

import java.sql.SQLException;

public class ActionCreateDetail extends ActionBase
{

    public void doAction() throws SQLException, BGException
    {
        createDetail();
    }
}
