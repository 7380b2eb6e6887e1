// Stand-in for the billing host's ContractService (a service of a contract, table contract_service): only the members the ipn module calls.
package seltevo.billing.server.contract.bean;

public class ContractService
{
	private int serviceId;
	private String serviceTitle;

	public int getServiceID()
	{
		return serviceId;
	}

	public void setServiceID( int serviceId )
	{
		this.serviceId = serviceId;
	}

	public String getServiceTitle()
	{
		return serviceTitle;
	}

	public void setServiceTitle( String serviceTitle )
	{
		this.serviceTitle = serviceTitle;
	}
}
