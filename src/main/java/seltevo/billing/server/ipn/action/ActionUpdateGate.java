/*
 * Handles two kinds of gate edit, chosen by the update parameter. "move" passes a list of gate ids
 * and a target id to GateManager.moveGates. Any other value creates or updates one gate and then
 * its location. The location is built from house, pod and floor, formatted into an address string
 * from the module setup under the "ipn.gate" key, and saved against the gate's id.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.admin.bean.AddressUtils;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateAddress;
import seltevo.billing.server.ipn.bean.GateAddressManager;
import seltevo.billing.server.ipn.bean.GateManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateGate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String update = getParameter("update");
        // A local mid read from the request hides the inherited one, so both branches use the
        // request value, and a value below 1 is rejected.
        int mid = getIntParameter("mid", -1);
        
        if ("move".equals(update))
        {
            String  ids = getParameter("ids");
            int linkId = getIntParameter("id", -1);
            
            if (linkId < 0 || mid < 1 || ids == null)
                throw new BGIllegalArgumentException();
            
            new GateManager(con, mid).moveGates(ids, linkId);
        }
        else
        {
            String id = getParameter("id");
            String host = getParameter("host");
            int port = getIntParameter("port", -1);
            int type = getIntParameter("type", 0);
            String keyword = getParameter("keyword");
            String comment = getParameter("comment", "");
            String config = getParameter("config", "");
            int parentId = getIntParameter("parent_id", 0);
            
            // Port may stay -1 only for type 0; any positive type needs a non-negative port, and
            // negative types are refused.
            if (   id == null || mid < 1
                || host == null || (type > 0 && port < 0) || type < 0)
                throw new BGIllegalArgumentException();
            
            Gate gate = new Gate();
            gate.setHost(host);
            gate.setPort(port);
            gate.setKeyword(keyword);
            gate.setComment(comment);
            gate.setTypeId(type);
            gate.setConfig(config);
            gate.setParentId(parentId);

            new GateManager(con, mid).updateGate(id, gate);

            // These are read straight from the request with -1 as the default, so a request
            // without them stores -1 values in the address.
            int houseId = Utils.parseInt(request.getParameter("houseId"), -1);
            int pod = Utils.parseInt(request.getParameter("pod"), -1);
            int floor = Utils.parseInt(request.getParameter("floor"), -1);

            GateAddress address = new GateAddress();
            // Uses the id that gate holds after updateGate, so the address is tied to the gate
            // just written.
            address.setGateId(gate.getId());
            address.setHouseId(houseId);
            address.setPod(pod);
            address.setFloor(floor);

            GateAddressManager gm = new GateAddressManager(con, mid);
            address.setAddress(
                AddressUtils.getAddress(moduleSetup, gm.getAddressStruct(address), "ipn.gate"));

            new GateAddressManager(con, mid).updateAddress(gate.getId(), address);
        }
    }
}
