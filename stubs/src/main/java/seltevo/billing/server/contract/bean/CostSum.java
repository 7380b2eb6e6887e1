// Stand-in for the billing kernel's charge of one contract's service.
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;

public class CostSum
{
    final int cid;
    final int sid;
    final BigDecimal summa;

    public CostSum( int cid, int sid, BigDecimal summa )
    {
        this.cid = cid;
        this.sid = sid;
        this.summa = summa;
    }
}
