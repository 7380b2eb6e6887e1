/*
 * Reports whether a VLAN id is already used on a gate, through a single vl attribute.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.VlanManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionGetUsedVlan
    extends ActionBase
{

    public void doAction()
        throws SQLException, BGException
    {
        int gateId = getIntParameter("gid", -1);
        int vlanId = getIntParameter("vlanId", -1);

        // Zero is accepted for both gid and vlanId; only negative values, including the -1
        // defaults, are rejected.
        if (mid > 0 && gateId >= 0 && vlanId >= 0)
        {
            Element vlan = createElement(rootNode, "vlan");

            VlanManager vlanManager = new VlanManager(mid, con);

            // Any result other than -1 from getUsedVlan is reported as "1".
            vlan.setAttribute("vl", vlanManager.getUsedVlan(gateId, vlanId) == -1 ? "-1" : "1");
        }
        else throw new BGIllegalArgumentException();
    }
}
