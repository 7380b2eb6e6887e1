/*
 * Deletes one gate rule from a contract through UserGateRuleManager. This happens only when
 * IPNContractStatusManager reports the contract's status as 3; any other status raises a
 * BGException with a message for the user.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.ipn.bean.IPNContractStatusManager;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Удаление шлюза из договора
 */
public class ActionDeleteContractRule extends ActionBase
{

    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);

        // An id of 0 is accepted; a contract id of zero or less gives BGIllegalArgumentException.
        if (id >= 0 && cid > 0)
        {
        	int status = (new IPNContractStatusManager(con, mid, moduleSetup)).getContractStatus(cid);
        	// 3 - состояние "Удален"
    		if (status!=3)
    			throw new BGException("Разрешено удалять шлюзы только в состоянии \"Удален\"!");
            UserGateRuleManager urrManager = new UserGateRuleManager(con, mid);
            urrManager.deleteUserGateRule(id);
        }
        else
            throw new BGIllegalArgumentException();
    }
}
