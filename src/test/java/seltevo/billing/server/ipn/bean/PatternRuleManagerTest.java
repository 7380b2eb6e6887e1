/*
 * Checks PatternRuleManager: "new" inserts a pattern rule, its id as a string updates that row in
 * place, and deletion removes it.
 */
package seltevo.billing.server.ipn.bean;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import seltevo.billing.server.ipn.DBTestBase;

public class PatternRuleManagerTest extends DBTestBase
{
    @Before
    public void setUp() throws Exception
    {
        clean("ipn_rule_pattern_1");
    }

    @Test
    public void rulePatterns() throws Exception
    {
        PatternRuleManager man = new PatternRuleManager(con, 1);
        PatternRule pr = new PatternRule();
        pr.setTitle("Шаблон");
        pr.setPattern("<LOOP>{A}</LOOP>");
        man.updatePatternRule("new", pr);

        int id = man.patternRuleList().get(0).getID();
        pr.setPattern("<LOOP_NET>{IP}</LOOP_NET>");
        // Updating by id keeps one row, which the list size of 1 confirms.
        man.updatePatternRule(String.valueOf(id), pr);
        assertEquals("<LOOP_NET>{IP}</LOOP_NET>", man.getPatternRuleByID(id).getPattern());
        assertEquals(1, man.patternRuleList().size());

        man.deletePatternRule(id);
        assertNull(man.getPatternRuleByID(id));
    }
}
