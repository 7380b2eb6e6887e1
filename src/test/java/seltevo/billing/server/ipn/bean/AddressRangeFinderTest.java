/*
 * Checks that AddressRangeFinder maps an address, for a given interface, to the contract range
 * holding it, and gives that range its plan's ServiceFinder. Thirty ranges are enough for the
 * finder to split its lists, and the gaps between them test misses. One extra range tests
 * interface-specific matching and another tests that closed ranges are ignored. The finder works
 * on the open connection as of 5 March 2024.
 */
package seltevo.billing.server.ipn.bean;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.ipn.CalculateAddressRange;

public class AddressRangeFinderTest
{
    private static final long NET = 167772160L; // 10.0.0.0

    @Test
    public void findsRangeByIfaceAndPlans() throws Exception
    {
        Setup setup = new Setup("ipn_test");
        try (Connection con = setup.getDBConnectionFromPool(); Statement st = con.createStatement())
        {
            st.executeUpdate("DELETE FROM ipn_user_range_1");
            st.executeUpdate("DELETE FROM ipn_user_source_1");
            // 30 ranges of 16 addresses with gaps of 16 (the finder bisects lists over 20), on any iface
            for (int i = 1; i <= 30; i++)
            {
                // Range i covers NET+32i to NET+32i+15 for contract 100+i, so range 1 is
                // NET+32..NET+47 and NET+48..NET+63 is a gap; only range 17 carries plan 2 and
                // personal plan 3.
                st.executeUpdate("INSERT INTO ipn_user_range_1 (id, cid, addr1, addr2, plan_id, pers_plan_id) VALUES (" + i + ", " + (100 + i) + ", " +
                    (NET + 32 * i) + ", " + (NET + 32 * i + 15) + ", " + (i == 17 ? "2, 3" : "0, 0") + ")");
                st.executeUpdate("INSERT INTO ipn_user_source_1 (aid, source_id, iface) VALUES (" + i + ", 7, -1)");
            }
            // the same addresses as range 5 behind iface 4 belong to another contract; a closed range is not seen
            st.executeUpdate("INSERT INTO ipn_user_range_1 (id, cid, addr1, addr2) VALUES (31, 200, " + (NET + 160) + ", " + (NET + 175) + ")");
            // Closed on 2024-01-01, before the finder's date of 5 March 2024, so NET+16..NET+31
            // must not be found.
            st.executeUpdate("INSERT INTO ipn_user_range_1 (id, cid, addr1, addr2, date2) VALUES (32, 300, " + (NET + 16) + ", " + (NET + 31) + ", '2024-01-01')");
            st.executeUpdate("INSERT INTO ipn_user_source_1 (aid, source_id, iface) VALUES (31, 7, 4), (32, 7, -1)");

            ServiceFinder defaultFinder = new ServiceFinder(0, Collections.<ServiceLink>emptyList());
            ServiceFinder plan2 = new ServiceFinder(2, Collections.<ServiceLink>emptyList());
            ServiceFinder plan3 = new ServiceFinder(3, Collections.<ServiceLink>emptyList());
            Map<Integer, ServiceFinder> finders = new HashMap<Integer, ServiceFinder>();
            finders.put(2, plan2);
            finders.put(3, plan3);
            // Plans missing from the map fall back to defaultFinder, as range 18 (plan 0) shows
            // below.
            AddressRangeFinder finder = new AddressRangeFinder(defaultFinder, finders, 7, con, 1, new GregorianCalendar(2024, 2, 5));

            for (int i = 1; i <= 30; i++)
                assertEquals(100 + i, finder.findAddressRange(NET + 32 * i + 7, 0, 1).cid);
            // 32*12+20 = 404 lies after range 12 ends at 399 and before range 13 starts at 416.
            assertNull(finder.findAddressRange(NET + 32 * 12 + 20, 0, 1));
            assertNull(finder.findAddressRange(NET + 20, 0, 1));
            // On iface 4 the range made for it wins; on iface 3, which has no range of its own,
            // the iface -1 range 5 and its contract 105 are found.
            assertEquals(200, finder.findAddressRange(NET + 165, 0, 4).cid);
            assertEquals(105, finder.findAddressRange(NET + 165, 0, 3).cid);

            CalculateAddressRange ar = finder.findAddressRange(NET + 32 * 17, 0, 1);
            // Plan and personal plan ids of the range select the same ServiceFinder objects put in
            // the map.
            assertSame(plan2, ar.serviceFinder);
            assertSame(plan3, ar.personalServiceFinder);
            ar = finder.findAddressRange(NET + 32 * 18, 0, 1);
            assertSame(defaultFinder, ar.serviceFinder);
            // Personal plan 0 gives no personal finder, while plan 0 gives the default one.
            assertNull(ar.personalServiceFinder);
        }
    }
}
