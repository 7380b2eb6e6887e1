/*
 * Hands the full gate type list of mid to the inherited buildList, which renders it under rootNode
 * in one call; mid is not checked first.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.GateTypeManager;

import java.sql.SQLException;

/**
 * Отображение списка типов шлюза.
 */
public class ActionGateTypeList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        buildList(rootNode, new GateTypeManager(con, mid).getTypeList());
    }
}
