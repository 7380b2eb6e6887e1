/*
 * Removes the VLAN bound to a contract on a gate. After checking that the module, contract and
 * gate ids are all positive, it looks up the VLAN id for that gate and contract through
 * VlanManager and removes the binding.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.VlanManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDeleteContactGateVlan extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int gid = getIntParameter("gid", -1);
        int cid = getIntParameter("cid", -1);

        if (mid > 0 && cid > 0 && gid > 0)
        {
            VlanManager manager = new VlanManager(mid, con);
            // removeVlan takes the VLAN id as well as the gate and contract, so the lookup has to
            // come first.
            int vid = manager.getVlan(gid, cid);
            manager.removeVlan(vid, gid, cid);
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
