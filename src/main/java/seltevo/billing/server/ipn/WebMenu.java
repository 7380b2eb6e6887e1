/*
 * Builds the IPN module's web menu; each item title comes from the module setup with a built-in
 * default, and an empty title hides that item.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.server.WebMenuBase;
import seltevo.billing.server.ipn.bean.GateManager;

public class WebMenu extends WebMenuBase
{
    protected void addItems()
    {
        String menuItem1 = moduleSetup.get( "web.menuItem1", "IP-статистика (IPN)" );

        if( menuItem1.length() > 0 )
        {
            addItem( "ShowStat", menuItem1, "ipn" );
        }

        GateManager gateManager = new GateManager( con, moduleId );
        String menuItem2 = moduleSetup.get( "web.menuItem2", "Управление шлюзом (IPN)" );
        // The gate control item also needs the contract to have at least one gate.
        if( gateManager.getContractGates( contract.getID() ).size() > 0 && menuItem2.length() > 0 )
        {
            addItem( "GateControl", menuItem2, "ipn" );
        }

        String menuGateRule = moduleSetup.get( "web.menu.gateRules",
            "Управление правилами шлюзов(IPN)" );
        if( menuGateRule.length() > 0 )
            addItem( "GateRuleControl", menuGateRule, "ipn" );
    }
}
