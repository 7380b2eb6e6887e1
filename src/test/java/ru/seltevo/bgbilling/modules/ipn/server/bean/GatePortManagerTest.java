/*
 * Database test of the per-contract gate ports for module 1. It creates one gate, links contract
 * 100 to it with a user gate rule, and gives contract 200 ports 2 and 5. findFreePorts is then
 * asked for blocks of ports within range strings, and the assertions show that ports of other
 * contracts are skipped while a contract's own ports count as free. The test also checks listing,
 * existence checks and deletion.
 */
package ru.seltevo.bgbilling.modules.ipn.server.bean;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.server.ipn.DBTestBase;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;

public class GatePortManagerTest extends DBTestBase
{
    @Before
    public void setUp() throws Exception
    {
        clean("ipn_gate_1", "ipn_user_gate_1", "ipn_gate_contract_port_1");
    }

    @Test
    public void gatePorts() throws Exception
    {
        Gate gate = new Gate();
        gate.setHost("127.0.0.1");
        gate.setPort(23);
        gate.setComment("коммутатор");
        // Saving with "new" sets the gate's id, which the rest of the test reads.
        new GateManager(con, 1).updateGate("new", gate);
        int gid = gate.getId();
        UserGateRule rule = new UserGateRule();
        rule.setContractID(100);
        rule.setGateID(gid);
        // The rule is what makes the gate available to contract 100.
        new UserGateRuleManager(con, 1).updateUserGateRule("new", rule);

        GatePortManager man = new GatePortManager(con, 1);
        // The gate is listed as available while the contract has no ports on it yet; at the end of
        // the test the list is empty once ports are stored.
        assertEquals(gid, man.getAvailableGates(100).get(0).getId());
        man.updateGatePorts(200, gid, Arrays.asList(2, 5));

        // free ports skip those of other contracts, without repeats
        List<List<Integer>> ranges = ServerUtils.getRanges(gid, "1-24");
        // Ports 2 and 5 belong to contract 200, so the first four free ports in 1..24 are 1, 3, 4
        // and 6.
        List<Integer> ports = man.findFreePorts(100, gid, 4, ranges);
        assertEquals(Arrays.asList(1, 3, 4, 6), ports);
        assertFalse(man.portsExists(100, gid, ports));
        // Port 5 belongs to contract 200, so the pair counts as existing.
        assertTrue(man.portsExists(100, gid, Arrays.asList(5, 7)));
        man.updateGatePorts(100, gid, ports);

        List<Map> maps = man.getGatePortMaps(100);
        // The stored ports come back as one comma-separated string.
        assertEquals("1,3,4,6", maps.get(0).get("ports"));
        assertTrue(man.getAvailableGates(100).isEmpty());
        // the contract's own ports count as free for it
        assertEquals(Arrays.asList(1, 3), man.findFreePorts(100, gid, 2, ranges));
        // Contract 300 sees 1, 3, 4 and 6 taken by contract 100 and 2 and 5 by contract 200, so
        // the first two free ports in 1..8 are 7 and 8.
        assertEquals(Arrays.asList(7, 8), man.findFreePorts(300, gid, 2, ServerUtils.getRanges(gid, "1-8")));
        // Within 1..7 only port 7 is free, and one port is too few for the two asked for.
        assertTrue(man.findFreePorts(300, gid, 2, ServerUtils.getRanges(gid, "1-7")).isEmpty());
        // a block after the last taken port stays inside the range parts; ports that don't fit give none
        assertEquals(Arrays.asList(7, 10, 11), man.findFreePorts(300, gid, 3, ServerUtils.getRanges(gid, "1-7,10-12")));
        // For contract 100 the range 1..5 leaves 1, 3 and 4 free (2 and 5 belong to 200), which is
        // less than four.
        assertTrue(man.findFreePorts(100, gid, 4, ServerUtils.getRanges(gid, "1-5")).isEmpty());

        man.deleteGatePorts(100, gid);
        assertTrue(man.getGatePorts(100, gid).isEmpty());
        // Only contract 200's ports 2 and 5 are stored at this point, and the map has two entries.
        assertEquals(2, man.getPortMonitorMap(gid).size());
    }
}
