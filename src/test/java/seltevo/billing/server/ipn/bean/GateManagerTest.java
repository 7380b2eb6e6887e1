/*
 * Exercises GateManager with its helpers on module 1: gate creation and parent links, gate
 * addresses, filtered trees, moving and deleting gates, and contract rules with their rule type
 * log. Each step builds on the gates made by the earlier ones in one test, so the order of the
 * steps matters. The four tables touched are emptied before the test.
 */
package seltevo.billing.server.ipn.bean;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.modules.ipn.common.bean.RuleTypeLog;
import ru.seltevo.bgbilling.modules.ipn.server.bean.GateFilter;
import ru.seltevo.bgbilling.modules.ipn.server.bean.RuleTypeLogManager;
import seltevo.billing.server.ipn.DBTestBase;

public class GateManagerTest extends DBTestBase
{
    @Before
    public void setUp() throws Exception
    {
        clean("ipn_gate_1", "ipn_gate_address_1", "ipn_user_gate_1", "ipn_user_gate_rule_log_1");
    }

    /**
     * updateGate with "new" inserts the gate and gives the passed object its id, which callers
     * read right after.
     */
    private Gate gate(GateManager gm, String host, int parentId)
    {
        Gate gate = new Gate();
        gate.setHost(host);
        gate.setPort(23);
        gate.setComment("узел");
        gate.setParentId(parentId);
        gm.updateGate("new", gate);
        return gate;
    }

    @Test
    public void gates() throws Exception
    {
        GateManager gm = new GateManager(con, 1);
        // A chain g1 -> g2 -> g3, where g1 is a root (parent 0).
        Gate g1 = gate(gm, "10.0.0.1", 0);
        Gate g2 = gate(gm, "10.0.0.2", g1.getId());
        Gate g3 = gate(gm, "10.0.0.3", g2.getId());

        GateAddress address = new GateAddress();
        address.setHouseId(7);
        address.setPod(-1);
        address.setFloor(2);
        address.setAddress("ул. Ленина, 1");
        new GateAddressManager(con, 1).updateAddress(g1.getId(), address);
        assertEquals("ул. Ленина, 1", gm.getGateByID(g1.getId()).getAddress().getAddress());

        // a filtered tree also brings the ancestors of what it finds
        GateFilter filter = new GateFilter();
        filter.setHost("10.0.0.2");
        filter.setLoadParents(true);
        // The tree root is a holder whose children are the top gates; filtering on g2's host still
        // returns g1 above it.
        List<Gate> top = gm.getGateTree(filter).getChildren();
        assertEquals(1, top.size());
        assertEquals(g1.getId(), top.get(0).getId());
        assertEquals(g2.getId(), top.get(0).getChildren().get(0).getId());
        // A gate title is host, port and comment, as "host : port [ comment ]".
        assertEquals("10.0.0.1 : 23 [ узел ]", top.get(0).getTitle());

        // a gate can't be moved below its own descendant
        gm.moveGates(g1.getId() + "," + g3.getId(), g3.getId());
        assertEquals(0, gm.getGateByID(g1.getId()).getParentId());
        // Moving g3 under g1 is allowed, since g1 is an ancestor, not a descendant.
        gm.moveGates(String.valueOf(g3.getId()), g1.getId());
        assertEquals(g1.getId(), gm.getGateByID(g3.getId()).getParentId());

        // a contract rule on a gate, with its rule type log
        UserGateRuleManager ugrm = new UserGateRuleManager(con, 1);
        UserGateRule rule = new UserGateRule();
        rule.setContractID(10);
        rule.setGateID(g2.getId());
        rule.setRuleTypeId(5);
        // The last argument is the user stored in the rule type log, checked below as 3.
        ugrm.updateUserGateRule("new", rule, 3);
        assertEquals(g2.getId(), gm.getContractGates(10).get(0).getId());
        List<RuleTypeLog> log = new RuleTypeLogManager(con, 1).list(10, g2.getId());
        assertEquals(1, log.size());
        assertEquals(5, log.get(0).getTypeId());
        assertEquals(3, log.get(0).getUserId());

        // children of a deleted gate go to its parent, its contract rules go with it
        Gate child = gate(gm, "10.0.0.4", g2.getId());
        // Deleting g2 moves its child up to g1 and removes contract 10's rule on g2.
        gm.deleteGate(g2.getId());
        assertNull(gm.getGateByID(g2.getId()));
        assertEquals(g1.getId(), gm.getGateByID(child.getId()).getParentId());
        assertTrue(ugrm.getUserGateRules(10).isEmpty());
    }
}
