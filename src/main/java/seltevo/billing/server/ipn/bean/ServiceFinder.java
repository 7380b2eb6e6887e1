/*
 * Picks, for one plan, the first link in a fixed list whose rule matches a packet's attributes.
 */
package seltevo.billing.server.ipn.bean;

import java.util.List;

public class ServiceFinder
{
	private final int planId;
	private final List<ServiceLink> serviceLinkList;
	private final int size;

	public ServiceFinder( int planId, List<ServiceLink> serviceLinkList )
	{
		this.planId = planId;
		this.serviceLinkList = serviceLinkList;
		this.size = serviceLinkList.size();
	}

	public int getPlanId() {
		return planId;
	}

	/**
	 * Scans in list order, so earlier links win; returns null when none match. Only the first size
	 * elements, counted at construction, are read.
	 */
	public ServiceLink getServiceLink( int direct, long addr, int port, int iface, int diffServ )
	{
		for( int i = 0; i < size; i++ )
		{
			ServiceLink sl = serviceLinkList.get( i );
			if( sl.isCoinside( direct, addr, port, iface, diffServ ) )
			{
				return sl;
			}
		}

		return null;
	}
}
