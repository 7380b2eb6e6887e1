/*
 * Renders all gate types of mid as a table of row elements with id, title and comment, in the
 * order the manager returns them. mid must be positive, otherwise BGIllegalArgumentException is
 * thrown before any element is created.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.GateTypeManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Список всех доступных типов шлюзов из БД.
 */
public class ActionGateTypeTable extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        if (mid <= 0)
            throw new BGIllegalArgumentException();

        // The table and data wrappers are created even when the type list is empty, so the client
        // always finds the same structure.
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        GateTypeManager gtm = new GateTypeManager(con, mid);
        List<GateType> typeList = gtm.getTypeList();
        for (GateType type : typeList)
        {
            Element row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(type.getId()));
            row.setAttribute("title", type.getTitle());
            row.setAttribute("comment", type.getComment());
        }
    }
}
