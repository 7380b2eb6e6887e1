// Stand-in for the billing host's IPResourceRange (a range of an IP resource, table ip_resource_range_<mid>): only the members the ipn module calls.
package seltevo.billing.server.admin.resource.bean.ip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class IPResourceRange
{
	private int id;
	private long ip1;
	private long ip2;
	private Date dateFrom;
	private Date dateTo;
	private int itemId;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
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

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public void setDateFrom( Date dateFrom )
	{
		this.dateFrom = dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	public void setDateTo( Date dateTo )
	{
		this.dateTo = dateTo;
	}

	/** the contract service (address range) using this part, 0 for none */
	public void setItemId( int itemId )
	{
		this.itemId = itemId;
	}

	/** the parts of this range that none of the uses covers */
	public Collection<IPResourceRange> split( List<IPResourceRangeUse> uses )
	{
		List<IPResourceRangeUse> sorted = new ArrayList<IPResourceRangeUse>( uses );
		Collections.sort( sorted, new Comparator<IPResourceRangeUse>()
		{
			@Override
			public int compare( IPResourceRangeUse u1, IPResourceRangeUse u2 )
			{
				return Long.compare( u1.getIp1(), u2.getIp1() );
			}
		} );
		List<IPResourceRange> result = new ArrayList<IPResourceRange>();
		long next = ip1;
		for( IPResourceRangeUse use : sorted )
		{
			if( use.getIp1() > next )
			{
				result.add( part( next, Math.min( use.getIp1() - 1, ip2 ) ) );
			}
			next = Math.max( next, use.getIp2() + 1 );
			if( next > ip2 )
			{
				break;
			}
		}
		if( next <= ip2 )
		{
			result.add( part( next, ip2 ) );
		}
		return result;
	}

	private IPResourceRange part( long from, long to )
	{
		IPResourceRange result = new IPResourceRange();
		result.setId( id );
		result.setIp1( from );
		result.setIp2( to );
		result.setDateFrom( dateFrom );
		result.setDateTo( dateTo );
		return result;
	}
}
