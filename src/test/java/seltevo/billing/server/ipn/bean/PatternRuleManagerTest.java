package seltevo.billing.server.ipn.bean;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.Setup;

public class PatternRuleManagerTest
{
    private Connection con;

    @Before
    public void setUp() throws Exception
    {
        Setup setup = new Setup("ipn_test");
        Setup.setSetup(setup);
        con = setup.getDBConnectionFromPool();
        con.createStatement().executeUpdate("DELETE FROM ipn_rule_pattern_1");
    }

    @After
    public void tearDown() throws Exception
    {
        con.close();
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
        man.updatePatternRule(String.valueOf(id), pr);
        assertEquals("<LOOP_NET>{IP}</LOOP_NET>", man.getPatternRuleByID(id).getPattern());
        assertEquals(1, man.patternRuleList().size());

        man.deletePatternRule(id);
        assertNull(man.getPatternRuleByID(id));
    }
}
