/*
 * Lists the VRFs configured on a gate type as list items numbered from 1, read from the options
 * vrf.1, vrf.2 and so on.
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
 * Получение полного списка доступных VRF для типа шлюза
 */
public class ActionRadiusPPPoEVRFList extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int gtid = getIntParameter("gtid", -1);

        if( mid <= 0 || gtid <= 0 )
            throw new BGIllegalArgumentException();
        
        Element list = createElement( rootNode, "list" );
        
        GateType type = new GateTypeManager(con, mid).getType(gtid);

        // The scan stops at the first missing index, so with only vrf.1 and vrf.3 set, just item 1
        // is listed. Because i is post-incremented, i-1 is the number of the option just read.
        int i = 1;
        String param = type.getConfigOption( "vrf."+(i++) );
        while(param != null)
        {
            addListItem(list, i-1, param);
            param = type.getConfigOption( "vrf."+(i++) );
        }
    }
}
