/*
 * Sets the vlan id on the row that links gate gid and contract cid in the module's ipn_gate_vlan
 * table.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Редактирование vlan шлюза, привязанного к контракту
 */
public class ActionUpdateVlan extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int     gateId = getIntParameter("gid", -1);
        int     vlanId = getIntParameter("vlanId", -1);

        // Only existing rows are changed; if no row matches this gate and contract, the UPDATE
        // affects nothing and no error is raised.
        if(mid > 0 && gateId >= 0 && vlanId >= 0 && cid >= 0) {

         String query=
           "UPDATE ipn_gate_vlan_"+mid+
            "  SET vid=? WHERE gid = ? AND cid=?";

         PreparedStatement ps=con.prepareStatement(query);
         ps.setInt(1, vlanId);
         ps.setInt(2, gateId);
         ps.setInt(3, cid);
         ps.executeUpdate();
         ps.close();
        }
        else {
            throw new BGIllegalArgumentException();
        }
    }
}
