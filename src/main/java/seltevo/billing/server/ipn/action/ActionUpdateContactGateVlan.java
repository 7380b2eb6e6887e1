/*
 * Binds a VLAN to a contract on a gate. With an explicit vlanId that number is stored directly;
 * otherwise a free VLAN is chosen from the gate's configured range and stored. The range comes
 * from the vlan.range key of the gate configuration, read as lines separated by CR LF, with 2-4096
 * used when the key is absent.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.VlanManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;

public class ActionUpdateContactGateVlan extends ActionBase 
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int gid = getIntParameter( "gid", -1 );
		int cid = getIntParameter( "cid", -1 );
		int vlanId = getIntParameter( "vlanId", -1 );
		
		// vlanId defaults to -1, which selects the automatic branch; mid, cid and gid must be
		// positive.
		if( mid > 0 && cid > 0 && gid > 0 )
		{
			VlanManager manager = new VlanManager( mid, con );
		    Gate gate = new GateManager( con, mid ).getGateByID( gid );
		    
		    Preferences gateSetup = new DefaultSetup( gate.getConfig(), "\r\n" );
		    String range = gateSetup.get( "vlan.range", "2-4096" );
		    
		        if( vlanId < 0 )
		        {
			        // The range text is parsed into number ranges for this gate before the
			        // free-VLAN search.
			        List<List<Integer>> rangeList = ServerUtils.getRanges( gid, range );
			        Integer vid = manager.getFreeVlan( gid,  rangeList );
			        // A null from getFreeVlan aborts with the range text in the message, and no
			        // VLAN is created.
			        if( vid == null )
			        {
			            throw new BGException( "Больше нет свободных vlan в диапазоне:" + range );
			        }
				
			        manager.createVlan( vid, gid, cid );
		        }
		        else
		        {
		        	// An explicit vlanId is stored without checking it against the configured
		        	// range.
		        	manager.createVlan( vlanId, gid, cid );
		        }
		}
		else
		{
			throw new BGIllegalArgumentException();
		}
	}
}
