/*
 * Tests of how GateCommandUtil turns a gate type's rule templates into rule text. getRule picks
 * the [RULE] block whose ID list holds the rule type's id and otherwise falls back to [DEFAULT].
 * generateRule expands the LOOP blocks over single addresses and the LOOP_NET blocks over networks
 * from an address string whose parts are split by ";", and fills ${key} from the rule type's
 * key=value data. A caller can also pass in its own list of loop patterns, nesting a port loop
 * around the address loop.
 */
package ru.seltevo.bgbilling.modules.ipn.server.bean.command;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.RuleType;

public class GateCommandUtilTest
{
    /**
     * Only the id and the data matter to the calls tested here.
     */
    private RuleType ruleType(int id, String data)
    {
        RuleType type = new RuleType();
        type.setId(id);
        type.setData(data);
        return type;
    }

    @Test
    public void ruleTemplateOfRuleType()
    {
        GateType gateType = new GateType();
        // IDs are listed comma-separated in quotes; type 2 matches the first block, 3 the second,
        // and 9 neither, so it gets the default.
        gateType.setRule("[RULE ID=\"1,2\"]r12[/RULE]\n[RULE ID=\"3\"]r3[/RULE]\n[DEFAULT]def[/DEFAULT]");
        assertEquals("r12", GateCommandUtil.getRule(gateType, ruleType(2, "")));
        assertEquals("r3", GateCommandUtil.getRule(gateType, ruleType(3, "")));
        assertEquals("def", GateCommandUtil.getRule(gateType, ruleType(9, "")));
    }

    @Test
    public void addressAndNetLoops()
    {
        // 10.0.0.1, 10.0.0.2; 10.0.1.0/24 and a malformed net that is skipped
        String text = "begin\n<LOOP>ip {A} {D1}\n</LOOP>mid\n<LOOP_NET>net {IP}/{MASK_BIT} {MASK} {MASK_WILD}\n</LOOP_NET>\n\n"
                      + "<LOOP>x {A}\n</LOOP>end ${speed}";
        // Before ";" are comma-separated addresses, and after it comes net/prefix parts; the value
        // of ${speed} comes from the line speed=1024 of the rule type data.
        String rule = GateCommandUtil.generateRule(text, "167772161, 167772162;167772416/24,5", null, ruleType(1, "speed=1024\r\n"));
        assertEquals("begin\nip 10.0.0.1 {D1}\nip 10.0.0.2 {D3}\nmid\nnet 10.0.1.0/24 255.255.255.0 0.0.0.255\n"
                     + "x 10.0.0.1\nx 10.0.0.2\nend 1024", rule);

        // The string ";" holds no addresses and no nets, so both loop blocks produce nothing and
        // only the text around them remains.
        assertEquals("a\nb", GateCommandUtil.generateRule("a\n<LOOP>{A}</LOOP><LOOP_NET>{IP}</LOOP_NET>b", ";", null, ruleType(1, "")));
        // a rule that opens with a block keeps it, and a "$" in a rule type value stays as written
        assertEquals("a 10.0.0.1\nm\nb 10.0.0.1 p$1",
                     GateCommandUtil.generateRule("<LOOP>a {A}\n</LOOP>m\n<LOOP>b {A} ${key}</LOOP>", "167772161;", null, ruleType(1, "key=p$1\r\n")));
    }

    @Test
    public void portLoopAddedToAddressLoops()
    {
        // Builds the loop patterns for the address string; a port loop is added to them, with the
        // regular expression for {PORT} and one list of values per repetition.
        List<LoopPattern> loops = GateCommandUtil.getAddresLoops("167772161;");
        LoopPattern ports = new LoopPattern();
        ports.setLoopPatern("LOOP_PORT");
        ports.setReplacements(Arrays.asList("\\{PORT\\}"));
        ports.setObjects(Arrays.asList(Arrays.asList("1"), Arrays.asList("2")));
        loops.add(ports);
        // The outer LOOP_PORT runs once per port, and within each pass the inner LOOP runs over
        // the addresses.
        String rule = GateCommandUtil.generateRule("<LOOP_PORT>int {PORT}\n<LOOP>permit {A}\n</LOOP></LOOP_PORT>", null, ruleType(1, ""), loops);
        assertEquals("int 1\npermit 10.0.0.1\nint 2\npermit 10.0.0.1", rule);
    }
}
