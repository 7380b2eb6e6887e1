// Stand-in for the billing kernel's charge sums per contract and service, booked by BalanceUtils.
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceCostCache
{
    final Map<Integer, Map<Integer, BigDecimal>> sums = new LinkedHashMap<Integer, Map<Integer, BigDecimal>>();

    public void addAmount( CostSum cost )
    {
        Map<Integer, BigDecimal> services = sums.get( cost.cid );
        if( services == null )
        {
            services = new LinkedHashMap<Integer, BigDecimal>();
            sums.put( cost.cid, services );
        }
        BigDecimal sum = services.get( cost.sid );
        services.put( cost.sid, sum == null ? cost.summa : sum.add( cost.summa ) );
    }
}
