/*
 * A tariff tree node that reads a rule id from its "set_id" data and writes it as "inp_rule_id"
 * into every request it processes; it accepts the request only when the request's "action" is
 * "getRule".
 */
package seltevo.billing.server.ipn.tariff;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import java.util.Map;

import ru.seltevo.common.Utils;

public class RuleTariffTreeNode extends DefaultTariffTreeNode
{
	private int ruleId;
	
	@Override
	public void init( String data, int deep, int nodeId )
	{
		super.init( data, deep, nodeId );
		
		Map<String,String> dataHash = getDataInHash();
		ruleId = Utils.parseInt( dataHash.get( "set_id" ) );
	}
	
	public void processRequest( TariffRequest request )
	{
		request.setResponseParam( "inp_rule_id", this.ruleId );
		
		String action = (String) request.getRequestParam( "action" );
		if( action != null && action.equals( "getRule" ) )
			request.setAccepted();
	}
}
