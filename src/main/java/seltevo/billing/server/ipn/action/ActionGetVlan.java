/*
 * Returns the VLAN id that the contract has on one gate.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.VlanManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetVlan
    extends ActionBase
{

    public void doAction()
        throws SQLException, BGException
    {
        VlanManager manager = new VlanManager(mid, con);

        // Integer.valueOf throws NumberFormatException when gateId is missing or not numeric.
        int gateId = Integer.valueOf(request.getParameter("gateId"));
        int vid = manager.getVlan(gateId, cid);

        Element vlan = createElement(rootNode, "vlan");
        // The value from getVlan is written as it is returned.
        vlan.setAttribute("vid", String.valueOf(vid));

    }
}
