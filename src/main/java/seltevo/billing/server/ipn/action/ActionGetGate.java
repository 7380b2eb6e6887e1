/*
 * Returns one gate's settings and its configuration text, plus the first postal address bound to
 * it. Gate data comes from GateManager. The address is read with a direct SQL join of the module's
 * gate-address table with the house, street and city tables.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Получение параметров отдельно взятого шлюза.
 */
public class ActionGetGate
    extends ActionBase
{
    public void doAction()
        throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        // The gate element is always added, so a new gate (id "new") or an unknown id gets an
        // empty gate element.
        Element gateEl = createElement(rootNode, "gate");
        // An id of zero or less, which includes the -1 default for a missing parameter, skips
        // every lookup.
        if (id > 0)
        {
            Gate gate = new GateManager(con, mid).getGateByID(id);

            if (gate != null)
            {
                gateEl.setAttribute("host", gate.getHost());
                gateEl.setAttribute("type", String.valueOf(gate.getTypeId()));
                gateEl.setAttribute("port", String.valueOf(gate.getPort()));
                gateEl.setAttribute("keyword", gate.getKeyword());
                gateEl.setAttribute("comment", gate.getComment());

                Element config = createElement(gateEl, "config");
                stringToLines(config, gate.getConfig());

                // The table name carries the module id, so each module has its own gate-address
                // table. The id is an int, so only digits enter the WHERE clause.
                String query = " SELECT * FROM ipn_gate_address_" + mid + " AS address "
                    + " LEFT JOIN address_house as house ON house.id=address.hid "
                    + " LEFT JOIN address_street as street ON street.id=house.streetId "
                    + " LEFT JOIN address_city as city ON city.id=street.cityId "
                    + " WHERE address.gid= " + id;

                try (PreparedStatement ps = con.prepareStatement(query);
                     ResultSet rs = ps.executeQuery())
                {
                    // Only the first matching row is used, even when the gate has several
                    // addresses.
                    if (rs.next())
                    {
                        // The address element is added under the root node, not inside the gate
                        // element.
                        Element addressEl = createElement(rootNode, "address");

                        addressEl.setAttribute("hid", rs.getString("address.hid"));
                        addressEl.setAttribute("cityId", rs.getString("street.cityid"));
                        addressEl.setAttribute("city", rs.getString("city.title"));
                        addressEl.setAttribute("streetId", rs.getString("street.id"));
                        addressEl.setAttribute("street", rs.getString("street.title"));
                        // The house attribute joins the house number and its fraction into one
                        // string.
                        addressEl.setAttribute("house", rs.getString("house.house") + rs.getString("house.frac"));
                        addressEl.setAttribute("pod", rs.getString("address.pod"));
                        addressEl.setAttribute("floor", rs.getString("address.floor"));
                    }
                }
            }
        }
    }
}
