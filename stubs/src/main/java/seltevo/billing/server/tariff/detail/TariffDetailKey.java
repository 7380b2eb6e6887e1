// Stand-in for the billing kernel's tariff detail key: contract, service and day.
package seltevo.billing.server.tariff.detail;

import java.sql.Date;

public class TariffDetailKey
{
    final int cid;
    final int sid;
    final Date day;

    public TariffDetailKey( int cid, int sid, Date day )
    {
        this.cid = cid;
        this.sid = sid;
        this.day = day;
    }

    @Override
    public int hashCode()
    {
        return (cid * 31 + sid) * 31 + day.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        TariffDetailKey other = (TariffDetailKey)obj;
        return cid == other.cid && sid == other.sid && day.equals( other.day );
    }
}
