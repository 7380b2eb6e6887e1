/*
 * Lists the rule types of one group for the module. Both mid and the gtid parameter must be
 * positive, and the manager's list for that group is written under rootNode by buildList.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.RuleTypeManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionRuleTypeList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // A missing gtid defaults to -1, so it is rejected along with a non-positive mid.
        int gtId = getIntParameter( "gtid", -1 );
        if( mid > 0 && gtId > 0 )
        {
            RuleTypeManager rtManager = new RuleTypeManager( con, mid );
            List<RuleType> rtList = rtManager.getTypeList( gtId );
            buildList( rootNode, rtList );
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
