// Stand-in for the billing host's IPResourceRangeUse (a contract's use of part of an IP resource range): only the members the ipn module calls.
package seltevo.billing.server.admin.resource.bean.ip;

import java.util.Date;

public class IPResourceRangeUse
{
	private int resourceId;
	private int itemId;
	private int contractId;
	private long ip1;
	private long ip2;
	private Date dateFrom;
	private Date dateTo;

	public void setResourceId( int resourceId )
	{
		this.resourceId = resourceId;
	}

	public void setItemId( int itemId )
	{
		this.itemId = itemId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public long getIp1()
	{
		return ip1;
	}

	public void setIp1( long ip1 )
	{
		this.ip1 = ip1;
	}

	public long getIp2()
	{
		return ip2;
	}

	public void setIp2( long ip2 )
	{
		this.ip2 = ip2;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}
}
