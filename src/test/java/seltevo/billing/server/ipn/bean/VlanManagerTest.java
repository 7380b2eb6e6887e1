/*
 * Checks VlanManager's handing out of VLAN ids on gate 9 from the ranges 10-12 and 20-21. It
 * covers release and reuse of a vid, and vids given outside the ranges on gate 7.
 */
package seltevo.billing.server.ipn.bean;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.server.ipn.DBTestBase;

public class VlanManagerTest extends DBTestBase
{
    @Before
    public void setUp() throws Exception
    {
        clean("ipn_gate_vlan_1");
    }

    @Test
    public void vlans() throws Exception
    {
        VlanManager man = new VlanManager(1, con);
        // The list form of "10-12,20-21" that getFreeVlan walks.
        List<List<Integer>> ranges = ServerUtils.getRanges(9, "10-12,20-21");
        // Contracts 1 to 4 get 10, 11, 12 and then 20, the first free vid each time.
        for (int cid = 1; cid <= 4; cid++)
            man.createVlan(man.getFreeVlan(9, ranges), 9, cid);
        assertEquals(20, man.getVlan(9, 4));
        assertEquals(Integer.valueOf(21), man.getFreeVlan(9, ranges));
        man.createVlan(21, 9, 5);
        // After 21 goes to contract 5 all five vids are taken, and getFreeVlan returns null.
        assertNull(man.getFreeVlan(9, ranges));

        // a released vid is found again
        man.removeVlan(11, 9, 2);
        // -1 marks a vid with no contract; 11 is then the first free vid again, ahead of 21.
        assertEquals(-1, man.getUsedVlan(9, 11));
        assertEquals(Integer.valueOf(11), man.getFreeVlan(9, ranges));
        assertTrue(man.getUsedVlan(9, 12) > 0);
        // Contract 3 got vid 12 in the loop above, which its first list entry holds at index 1.
        assertEquals(12, man.getVlanList(3).get(0).get(1).intValue());
        assertTrue(man.getVlan(9));
        // Gate 9 has vlans, gate 8 has none.
        assertFalse(man.getVlan(8));

        // a vid given by hand between the ranges is passed over
        for (int vid : new int[] { 10, 11, 15, 20 })
            man.createVlan(vid, 7, vid);
        assertEquals(Integer.valueOf(21), man.getFreeVlan(7, ServerUtils.getRanges(7, "10-11,20-22")));
    }
}
