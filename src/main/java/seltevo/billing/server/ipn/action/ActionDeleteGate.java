/*
 * Deletes a gate only when no contract gate rule refers to it and VlanManager reports no VLAN
 * bound to it; either case raises a BGException with a message for the user. Both checks run
 * before the id is validated. A non-positive id then returns quietly without deleting anything.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;
import seltevo.billing.server.ipn.bean.VlanManager;

import java.sql.SQLException;

/**
 * Удаление шлюза
 */
public class ActionDeleteGate extends ActionBase
{

    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        UserGateRuleManager man = new UserGateRuleManager(con, mid);
        VlanManager vlmanager = new VlanManager(mid, con);
        if (!man.getUserGateRulesForGate(id).isEmpty())
        {
            throw new BGException("Шлюз используется в договорах.");
        }

        // The single-argument getVlan gives a yes-or-no answer, and true blocks the deletion.
        if (vlmanager.getVlan(id))
        {
            throw new BGException("Для данного шлюза есть привязанные Vlan в договорах. Удалите вначале их.");
        }
        else
        {

            if (id > 0)
            {
                GateManager manager = new GateManager(con, mid);
                manager.deleteGate(id);
            }
        }
    }
}
