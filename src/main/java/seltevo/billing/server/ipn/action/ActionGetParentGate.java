/*
 * Finds the nearest ancestor of a gate whose type id is not zero and returns that ancestor's id
 * and type as a parent element.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение сведений о ближайшем родительском шлюзе с ненулевым типом.
 */
public class ActionGetParentGate
    extends ActionBase
{
    public void doAction()
        throws SQLException, BGException
    {
        int gateId = getIntParameter("gid", -1);

        // Both a positive module id and a positive gid are required; otherwise
        // BGIllegalArgumentException is thrown.
        if (mid > 0 && gateId > 0)
        {
            GateManager manager = new GateManager(con, mid);

            Gate gate = manager.getGateByID(gateId);

            Gate parent = null;

            // A missing gate, or a gate with no positive parent id, leaves parent null, and no
            // element is written.
            if (gate != null && gate.getParentId() > 0)
            {
                parent = manager.getGateByID(gate.getParentId());

                // шлюзы с типом 0 пропускаются, поднимаемся выше по иерархии
                while (parent != null && parent.getTypeId() == 0)
                {
                    if (parent.getParentId() > 0)
                        parent = manager.getGateByID(parent.getParentId());
                    else
                    {
                        // A chain that ends at a type-0 root gives no parent at all.
                        parent = null;
                        break;
                    }
                }
            }

            // нашли подходящего родителя, записываем сведения
            if (parent != null)
            {
                Element parentEl = createElement(rootNode, "parent");

                parentEl.setAttribute("gid", String.valueOf(parent.getId()));
                parentEl.setAttribute("gtid", String.valueOf(parent.getTypeId()));
            }
        }
        else throw new BGIllegalArgumentException();
    }
}
