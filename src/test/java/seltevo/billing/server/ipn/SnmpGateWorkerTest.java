/*
 * Each test starts SnmpDevice objects on free ports and builds gate types, gates and a rule for
 * contract 7 through the GateTestBase helpers. It then changes contract 7's status and inspects
 * the SETs each device recorded as "oid = value". Close-step SETs are compared apart from the open
 * step by passing the earlier list size to from().
 */
package seltevo.billing.server.ipn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import seltevo.billing.devices.SnmpDevice;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * SNMP gate workers against the SNMP device stand-in: the SETs for an open and for a closed
 * contract.
 */
public class SnmpGateWorkerTest
    extends GateTestBase
{
    /**
     * Prefixes of the profile and rule tables, used to build the expected SET lines.
     */
    private static final String IP_PROFILE = "1.3.6.1.4.1.171.12.9.1.2.1.";
    private static final String IP_RULE = "1.3.6.1.4.1.171.12.9.2.2.1.";

    @Test
    public void switchPorts() throws Exception
    {
        SnmpDevice device = new SnmpDevice( 0 );
        // Rule data "3,4" names the switch ports, which is why the expected OIDs end in .3 and .4.
        rule( 7, gate( gateType( "SwitchGateWorker", "", "", "" ), device.getPort(), "", 0 ), "3,4", 0 );
        status( 7, 0 );
        status( 7, 1 );
        // Each port gets 1 for status 0 and 2 for status 1, in port order.
        assertEquals( Arrays.asList( "1.3.6.1.2.1.2.2.1.7.3 = 1", "1.3.6.1.2.1.2.2.1.7.4 = 1",
                                     "1.3.6.1.2.1.2.2.1.7.3 = 2", "1.3.6.1.2.1.2.2.1.7.4 = 2" ), device.getSets() );
        device.close();
    }

    /** The second sync walks the profiles the first one created and leaves them; rules follow the status. */
    @Test
    public void dlink() throws Exception
    {
        SnmpDevice device = new SnmpDevice( 0 );
        int type = gateType( "DlinkGateWorker", "model=1", "", "" );
        rule( 7, gate( type, device.getPort(), "uplink=25\r\nports=26", 0 ), "5:10.0.0.5", 0 );
        status( 7, 0 );
        List<String> open = device.getSets();
        assertTrue( open.containsAll( Arrays.asList( IP_PROFILE + "19.4 = 6", IP_PROFILE + "19.4 = 4", IP_RULE + "22.20.5 = 4",
                                                     IP_RULE + "4.20.5 = 10.0.0.5", IP_RULE + "22.16.5 = 6" ) ) );
        // The open sync must not write 4 to this rule column.
        assertFalse( open.contains( IP_RULE + "22.16.5 = 4" ) );
        status( 7, 1 );
        List<String> close = from( device.getSets(), open.size() );
        // The close sync reuses the existing profiles and writes none.
        assertFalse( close.toString().contains( IP_PROFILE + "19." ) );
        assertTrue( close.containsAll( Arrays.asList( IP_RULE + "22.20.5 = 6", IP_RULE + "22.16.5 = 4", IP_RULE + "4.16.5 = 0.0.0.0" ) ) );
        assertFalse( close.contains( IP_RULE + "22.20.5 = 4" ) );
        // Once gate lines are removed the status log must be empty, meaning neither sync logged a
        // problem.
        assertEquals( "", statusLog( 7 ).replaceAll( "Шлюз: .*\n", "" ) );
        device.close();
    }

    /** Static MAC on the 30xx, IP-MAC binding and permit rule on its 35xx parent; nothing again once bound. */
    @Test
    public void dlink30xx35xx() throws Exception
    {
        SnmpDevice des30 = new SnmpDevice( 0 );
        SnmpDevice des35 = new SnmpDevice( 0 );
        // The 35xx parent gate uses EmptyGateWorker with model settings, and the 30xx child gate
        // names it as parent.
        int parent = gate( gateType( "EmptyGateWorker", "model=1\r\nsub.model=1", "", "" ), des35.getPort(), "ports=26", 0 );
        int gid = gate( gateType( "Dlink30xx35xxGateWorker", "", "", "" ), des30.getPort(), "uplink=2\r\nports=24\r\nvlan=1", parent );
        // Rule data gives port 3, the MAC and the IP address to bind.
        rule( 7, gid, "3:00-11-22-33-44-55:10.0.0.5", 0 );
        // The static MAC OID ends with VLAN 1 followed by the MAC's six octets in decimal.
        String mac = "1.3.6.1.2.1.17.7.1.3.1.1.4.1.0.17.34.51.68.85.0";
        String binding = "1.3.6.1.4.1.171.11.64.1.2.7.2.1.";
        status( 7, 0 );
        assertTrue( des30.getSets().contains( mac + " = 3" ) );
        assertTrue( des35.getSets().containsAll( Arrays.asList( binding + "3.10.0.0.5 = 4", binding + "2.10.0.0.5 = 00:11:22:33:44:55",
                                                                IP_RULE + "22.10.2003 = 4" ) ) );
        int sets30 = des30.getSets().size(), sets35 = des35.getSets().size();
        status( 7, 1 );
        // Closing sends nothing to the 30xx; only the parent's permit rule changes.
        assertEquals( sets30, des30.getSets().size() );
        List<String> close = from( des35.getSets(), sets35 );
        assertTrue( close.contains( IP_RULE + "22.10.2003 = 6" ) );
        assertFalse( close.toString().contains( binding ) || close.contains( IP_RULE + "22.10.2003 = 4" ) );
        // Status 3 removes the entries: the static MAC gets 2 and the binding gets 6.
        status( 7, 3 );
        assertTrue( des30.getSets().contains( mac + " = 2" ) );
        assertTrue( des35.getSets().contains( binding + "3.10.0.0.5 = 6" ) );
        des30.close();
        des35.close();
    }
}
