// Stand-in for the billing host's ContractUtils: only the members the ipn module calls.
package seltevo.billing.server.contract.bean;

import java.sql.Connection;

public class ContractUtils
{
	private final Connection con;

	public ContractUtils( Connection con )
	{
		this.con = con;
	}

	/** the contract's title, with its comment in brackets when withComment; the id when there is no such contract */
	public String getContractTitle( int cid, boolean withComment )
	{
		Contract contract = new ContractManager( con ).getContractByID( cid );
		if( contract == null )
		{
			return String.valueOf( cid );
		}
		String comment = contract.getComment();
		return withComment && comment != null && comment.length() > 0 ? contract.getTitle() + " [" + comment + "]" : contract.getTitle();
	}
}
