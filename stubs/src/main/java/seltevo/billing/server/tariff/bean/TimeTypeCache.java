// Stand-in for the billing kernel's cache of tariff time types. The stand-in tariff nodes use no
// time types, so there is nothing to load.
package seltevo.billing.server.tariff.bean;

import java.sql.Connection;

public class TimeTypeCache
{
    public static void updateLimitMap( Connection con )
    {
    }
}
