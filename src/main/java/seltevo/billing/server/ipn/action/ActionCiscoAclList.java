/*
 * Lists the ACLs defined in a gate's configuration as XML list items. mid and the gate id must
 * both be positive, or an illegal-argument exception is thrown. An unknown gate leaves the list
 * element empty. Otherwise the configuration is parsed with "\r\n" as the line separator, and each
 * AclOptions entry becomes one item of id and name.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.AclOptions;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.DefaultSetup;

public class ActionCiscoAclList
    extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int gateId = getIntParameter( "gate", -1 );

        if( mid <= 0 || gateId <= 0 )
            throw new BGIllegalArgumentException();

        Element list = createElement( rootNode, "list" );

        GateManager gateManager = new GateManager( con, mid );
        Gate gate = gateManager.getGateByID( gateId );

        if( gate == null )
            return;

        List<AclOptions> aclList = AclOptions.getAclList( new DefaultSetup( gate.getConfig(), "\r\n" ) );

        for( AclOptions option : aclList )
            addListItem( list, option.id, option.name );
    }
}
