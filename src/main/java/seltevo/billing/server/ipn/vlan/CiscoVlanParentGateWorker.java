/*
 * A variant of the VLAN worker whose stored rules are CiscoRule texts. getRuleText passes only the
 * address part to the inherited generator, and getUserList turns the port part into UserPortStatus
 * entries for the port-status parser. Every entry's port field holds the contract's VLAN on this
 * gate.
 */
package seltevo.billing.server.ipn.vlan;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.ipn.UserStatus;
import seltevo.billing.server.ipn.bean.VlanManager;
import seltevo.billing.server.ipn.dlink.UserPortStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.modules.ipn.common.bean.CiscoRule;
import ru.seltevo.common.Utils;

public class CiscoVlanParentGateWorker extends CiscoVlanGateWorker implements UserPortStatus.UserPortStatusParser
{
	@Override
	protected String getRuleText( UserStatus status )
	{
		CiscoRule ciscoRule = new CiscoRule( status.rule.getRuleText() );
		
		return ciscoRule.getAddresses();
	}
	
	@Override
	public List<UserPortStatus> getUserList( List<UserStatus> statusList )
	{
		List<UserPortStatus> userList = new ArrayList<UserPortStatus>();
		VlanManager vLanManager = new VlanManager( mid, con );

		for( UserStatus status : statusList )
		{
			CiscoRule ciscoRule = new CiscoRule( status.rule.getRuleText() );
			String rule = ciscoRule.getPorts();
			
			StringTokenizer st = new StringTokenizer( rule, ";" );
			while( st.hasMoreTokens() )
			{
				String token = st.nextToken().trim();
				
				String[] data = token.split( ":" );
				
				if( data.length == 2 )
				{
					UserPortStatus portStatus = new UserPortStatus();
					// The dotted address is passed through its integer form and Utils' byte
					// helpers to produce the stored string.
					portStatus.ipAddr = Utils.bytesToString( Utils.convertIntToBytes( IPUtils.convertStringIPtoInt(data[0]) ) );
					portStatus.port = vLanManager.getVlan( gate.getId(), status.contractId );
					
					portStatus.status = status;
					userList.add( portStatus );
				}
				else if( data.length == 3 )
				{
					UserPortStatus portStatus = new UserPortStatus();
					portStatus.ipAddr = Utils.bytesToString( Utils.convertIntToBytes( IPUtils.convertStringIPtoInt(data[0]) ) );
					portStatus.port = vLanManager.getVlan( gate.getId(), status.contractId );
					
					// The MAC is uppercased and its hyphens are replaced by spaces.
					portStatus.macAddr = data[2].toUpperCase().replaceAll( "\\-", " " );
					
					portStatus.status = status;
					userList.add( portStatus );
				}
			}
		}
		
		return userList;
	}
}
