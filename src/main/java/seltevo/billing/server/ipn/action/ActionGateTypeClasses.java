/*
 * Returns the rule editor and gate manager strings of one gate type as attributes of a classes
 * element. gtid and mid must be positive, otherwise BGIllegalArgumentException is thrown.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.GateTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Отображение дополнительной информации по типу шлюза.
 */
public class ActionGateTypeClasses extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("gtid", -1);

        if (id <= 0 || mid <= 0)
            throw new BGIllegalArgumentException();

        GateTypeManager gtm = new GateTypeManager(con, mid);
        GateType type = gtm.getType(id);
        // An unknown type is not an error here: no classes element is created and the response
        // stays empty.
        if (type != null)
        {
            Element typeEl = createElement(rootNode, "classes");
            typeEl.setAttribute("user_rule", type.getRuleEditor());
            typeEl.setAttribute("gate_manager", type.getGateManager());
        }
    }
}
