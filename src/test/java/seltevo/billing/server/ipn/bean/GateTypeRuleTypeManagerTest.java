/*
 * Checks gate types and rule types together: a gate type's config names its gate manager class,
 * rule types are linked to a gate type through updateGateRules, and a linked rule type cannot be
 * deleted until it is unlinked. The gate type and rule type tables and their link table are
 * emptied first.
 */
package seltevo.billing.server.ipn.bean;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import seltevo.billing.server.ipn.DBTestBase;

public class GateTypeRuleTypeManagerTest extends DBTestBase
{
    @Before
    public void setUp() throws Exception
    {
        clean("ipn_gate_type_1", "ipn_rule_type_1", "ipn_gate_rule_1");
    }

    /**
     * Builds an unsaved RuleType; updateType gives it an id when it is stored.
     */
    private RuleType ruleType(String title, String data)
    {
        RuleType type = new RuleType();
        type.setTitle(title);
        type.setData(data);
        return type;
    }

    @Test
    public void gateTypeWithRuleTypes() throws Exception
    {
        GateTypeManager gtm = new GateTypeManager(con, 1);
        GateType gt = new GateType();
        gt.setTitle("Mikrotik");
        gt.setConfig("gate_manager.class=seltevo.billing.server.ipn.EmptyGateWorker");
        gt.setRule("[DEFAULT]/ip firewall[/DEFAULT]");
        gtm.updateType(gt);
        // The gate manager class is read from the gate_manager.class key of the config text.
        assertEquals("seltevo.billing.server.ipn.EmptyGateWorker", gtm.getType(gt.getId()).getGateManager());

        RuleTypeManager rtm = new RuleTypeManager(con, 1);
        RuleType open = ruleType("Открыт", "speed=1024");
        RuleType other = ruleType("Прочее", "");
        rtm.updateType(open);
        rtm.updateType(other);
        // Only open is linked, so the per-type list has one entry while the list without a type
        // holds both.
        rtm.updateGateRules(gt.getId(), Arrays.asList(open));
        assertEquals(1, rtm.getTypeList(gt.getId()).size());
        assertEquals("speed=1024", rtm.getTypeMap(gt.getId()).get(open.getId()).getData());
        assertEquals(2, rtm.getTypeList().size());

        // a rule type linked to a gate type is kept
        assertFalse(rtm.deleteType(open.getId()));
        assertTrue(rtm.deleteType(other.getId()));
        // An empty list removes all links of the gate type, after which open can be deleted.
        rtm.updateGateRules(gt.getId(), new ArrayList<RuleType>());
        assertTrue(rtm.deleteType(open.getId()));
        assertNull(rtm.getType(open.getId()));

        gtm.deleteType(gt.getId());
        assertTrue(gtm.getTypeList().isEmpty());
    }
}
