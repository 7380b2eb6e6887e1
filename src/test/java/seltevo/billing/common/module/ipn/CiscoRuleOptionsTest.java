/*
 * Tests how Cisco rule options are kept inside rule text: addParams appends a $PARAMS$ section
 * with the ACL id and starting position, extractParams reads them back, and clearFromParams strips
 * the section off to leave the plain rule.
 */
package seltevo.billing.common.module.ipn;

import static org.junit.Assert.*;

import org.junit.Test;

public class CiscoRuleOptionsTest
{
    @Test
    public void paramsReplacedInRuleText()
    {
        CiscoRuleOptions options = new CiscoRuleOptions();
        options.aclId = 4;
        options.fromPos = 100;
        // a contract rule with no text of its own, saved twice
        String rule = CiscoRuleOptions.addParams("", options);
        options.aclId = 5;
        // The old section is stripped before the new one is added, so the saved rule holds one set
        // of parameters and the second save's ACL id wins.
        rule = CiscoRuleOptions.addParams(CiscoRuleOptions.clearFromParams(rule), options);
        assertEquals(5, CiscoRuleOptions.extractParams(rule).aclId);
        assertEquals(100, CiscoRuleOptions.extractParams(rule).fromPos);
        // Shows the stored form: text, then $PARAMS$, then NAME:value pairs split by ";".
        assertEquals("permit ip any", CiscoRuleOptions.clearFromParams("permit ip any$PARAMS$ACL:5;FROM_POS:100"));
    }
}
