// Stand-in for the billing kernel's event of a calculation's start (type 0) and end (type 1).
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Date;
import java.util.Set;

public class CalculateEvent
{
    private final int type;
    private final int mid;
    private final int userId;
    private final Date dateFrom;
    private final Date dateTo;
    private final Set<Integer> sids;
    private final Set<Integer> cids;
    private final String comment;

    public CalculateEvent( int type, int mid, int userId, Date dateFrom, Date dateTo, Set<Integer> sids, Set<Integer> cids, String comment )
    {
        this.type = type;
        this.mid = mid;
        this.userId = userId;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.sids = sids;
        this.cids = cids;
        this.comment = comment;
    }
}
