// Stand-in for the billing host's ContractMemo (a note on a contract, table contract_memo): only the members the ipn module calls.
package seltevo.billing.server.contract.bean;

public class ContractMemo
{
	private int id;
	private int contractId;
	private int userId;
	private String subject;
	private String comment;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject( String subject )
	{
		this.subject = subject;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}
}
