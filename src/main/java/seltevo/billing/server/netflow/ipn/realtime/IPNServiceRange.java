/*
 * Holds a service's period within one month; RealTimeSession bills days/daysInMonth of it as the
 * part.
 */
package seltevo.billing.server.netflow.ipn.realtime;

import java.util.Calendar;

public class IPNServiceRange{
    public int serviceId;
    public Calendar fromDate;
    public Calendar toDate;
    public int days;
    public int daysInMonth;

}
