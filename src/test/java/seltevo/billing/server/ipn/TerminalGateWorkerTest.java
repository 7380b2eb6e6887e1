/*
 * Each test starts LineDevice or SshDevice objects on free ports that record every command line
 * they receive. It builds a gate type from a worker class and a command template, a gate, and a
 * rule for contract 7, then drives contract 7's status and compares the recorded commands. await()
 * polls because commands may still be arriving when status() returns. Most tests sync the same
 * status twice to check that the second sync sends only the difference, usually just the listing
 * or test commands.
 */
package seltevo.billing.server.ipn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import seltevo.billing.devices.LineDevice;
import seltevo.billing.devices.SshDevice;
import seltevo.billing.server.ipn.bean.VlanManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Telnet, SSH and TCP gate workers against the line device stand-ins: what a status change sends,
 * and that a repeated sync sends only the difference.
 */
public class TerminalGateWorkerTest
    extends GateTestBase
{
    /**
     * Every Mikrotik session begins with this listing, which the worker uses to see what the
     * router already has.
     */
    private static final String PRINT = "ip firewall address-list print without-paging";
    static final String MIKROTIK = "[DEFAULT]\r\n[OPEN]\r\n<LOOP>/ip firewall address-list add list=open address={A} comment=!!{CID}!!\r\n</LOOP>[/OPEN]\r\n"
        + "[CLOSE]\r\n/ip firewall address-list remove [find comment=!!{CID}!!]\r\n[/CLOSE]\r\n"
        + "[DELETE]\r\n/ip firewall address-list remove [find address={A}]\r\n[/DELETE]\r\n[/DEFAULT]";

    /**
     * It waits at most 100 × 20 ms = 2 s and then returns the list even if it is short, so the
     * assertion shows what did arrive.
     */
    static List<String> await( LineDevice device, int count ) throws InterruptedException
    {
        for( int i = 0; i < 100 && device.getCommands().size() < count; i++ )
        {
            Thread.sleep( 20 );
        }
        return device.getCommands();
    }

    /**
     * Shared by the Telnet, SSH and older Telnet workers, which must send the same commands.
     */
    private void mikrotik( LineDevice device, String worker, String login ) throws Exception
    {
        device.listen( 0 );
        int type = gateType( worker, "", MIKROTIK, "" );
        rule( 7, gate( type, device.getPort(), "login=" + login + "\r\ntimeout=5000", 0 ), "167772161", ruleType( type, "" ) );
        status( 7, 0 );
        // The first open sync yields 3 commands: the listing, the add and quit.
        await( device, 3 );
        status( 7, 0 );
        // The repeated open sync finds the address already listed and adds only the listing and
        // quit, 5 in all.
        await( device, 5 );
        // Closing adds the listing, the remove and quit, 8 in all.
        status( 7, 1 );
        assertEquals( Arrays.asList( PRINT, "/ip firewall address-list add list=open address=10.0.0.1 comment=!!7!!", "quit",
                                     PRINT, "quit",
                                     PRINT, "/ip firewall address-list remove [find comment=!!7!!]", "quit" ),
                      await( device, 8 ) );
        device.close();
    }

    @Test
    public void mikrotikTelnet() throws Exception
    {
        mikrotik( new LineDevice( "mikrotik" ), "MikrotikTelnetGateWorker", "admin" );
    }

    @Test
    public void mikrotikSsh() throws Exception
    {
        mikrotik( new SshDevice( "mikrotik" ), "MikrotikGateWorker", "admin" );
    }

    @Test
    public void mikrotikTelnetOld() throws Exception
    {
        mikrotik( new LineDevice( "mikrotik" ), "old.MikrotikTelnetGateWorkerOld", "admin+e" );
    }

    @Test
    public void ciscoAclSsh() throws Exception
    {
        LineDevice device = new SshDevice( "cisco" );
        device.listen( 0 );
        int type = gateType( "CiscoGateWorker", "", "", "" );
        int gid = gate( type, device.getPort(), "acl.1.name=billing\r\nacl.1.from.pos=100\r\nacl.1.on.contract=10", 0 );
        rule( 7, gid, "permit ip host 10.0.0.1 any\r\npermit ip any host 10.0.0.1$PARAMS$ACL:1;FROM_POS:110", 0 );
        status( 7, 0 );
        // 8 commands: the three-line head, then the ACL block of five.
        await( device, 8 );
        status( 7, 0 );
        // The second sync adds 5: the head again, then only end and exit at positions 11 and 12,
        // since nothing changed.
        await( device, 13 );
        status( 7, 1 );
        List<String> head = Arrays.asList( "terminal length 0", "show access-list", "configure terminal" );
        // The close sync adds the head at 13 to 15 and the removal of both numbered lines from 16.
        List<String> commands = await( device, 21 );
        assertEquals( head, commands.subList( 0, 3 ) );
        assertEquals( Arrays.asList( "ip access-list extended billing", "110 permit ip host 10.0.0.1 any",
                                     "111 permit ip any host 10.0.0.1", "end", "exit" ), commands.subList( 3, 8 ) );
        assertEquals( Arrays.asList( "end", "exit" ), commands.subList( 11, 13 ) );
        assertEquals( Arrays.asList( "ip access-list extended billing", "no 110", "no 111", "end", "exit" ), from( commands, 16 ) );
        device.close();
    }

    @Test
    public void ciscoVlanTelnet() throws Exception
    {
        LineDevice device = new LineDevice( "cisco" );
        device.listen( 0 );
        int type = gateType( "vlan.CiscoVlanGateWorker", "", "[DEFAULT][OPEN]interface Vlan{VID}\r\nno shutdown[/OPEN]"
            + "[CLOSE]interface Vlan{VID}\r\nshutdown[/CLOSE][REMOVE]no interface Vlan{VID}[/REMOVE][/DEFAULT]", "" );
        // cfg.pswd is the password sent right after enable.
        int gid = gate( type, device.getPort(), "cfg.pswd=enpass\r\ntimeout=5000", 0 );
        rule( 7, gid, "167772161", ruleType( type, "" ) );
        // VLAN 100 is bound to this gate for contract 7 and supplies {VID} in the template.
        new VlanManager( MID, con ).createVlan( 100, gid, 7 );
        status( 7, 0 );
        await( device, 9 );
        status( 7, 1 );
        // After the 9 open commands the close sync sends a 5-command head, then the 4 shutdown
        // commands from 14.
        List<String> commands = await( device, 18 );
        assertEquals( Arrays.asList( "terminal length 0", "terminal width 0", "enable", "enpass", "configure terminal",
                                     "interface Vlan100", "no shutdown", "exit", "exit" ), commands.subList( 0, 9 ) );
        assertEquals( Arrays.asList( "interface Vlan100", "shutdown", "exit", "exit" ), from( commands, 14 ) );
        device.close();
    }

    /** The switch takes the VLAN of its typed parent; the parent (a router) syncs first, the VLAN's interface too. */
    @Test
    public void ciscoSshSwitch() throws Exception
    {
        LineDevice device = new SshDevice( "cisco" );
        device.listen( 0 );
        LineDevice router = new LineDevice( "cisco" );
        router.listen( 0 );
        int parent = gate( gateType( "vlan.CiscoVlanParentGateWorker", "", "[DEFAULT][OPEN]interface Vlan{VID}[/OPEN][CLOSE]shutdown Vlan{VID}[/CLOSE][/DEFAULT]", "" ),
                           router.getPort(), "cfg.pswd=enpass", 0 );
        int type = gateType( "vlan.CiscoSSHSwitchGateWorker", "", "[DEFAULT][OPEN]vlan {VID}\r\n<LOOP_PORT>interface Fa0/{PORT}\r\n"
            + "switchport access vlan {VID}\r\n</LOOP_PORT>[/OPEN][CLOSE]<LOOP_PORT>interface Fa0/{PORT}\r\nshutdown\r\n</LOOP_PORT>[/CLOSE][/DEFAULT]", "" );
        int gid = gate( type, device.getPort(), "login=admin", parent );
        // Ports 5 and 6 in the rule data drive the LOOP_PORT section, once per port.
        rule( 7, gid, "10.0.0.1:5;10.0.0.2:6#167772161", ruleType( type, "" ) );
        // The VLAN is created on the parent router gate, and the switch must take VLAN 200 from
        // there.
        new VlanManager( MID, con ).createVlan( 200, parent, 7 );
        status( 7, 0 );
        await( device, 7 );
        status( 7, 1 );
        // 7 open commands, then 6 close commands, each block wrapped in configure and exit.
        assertEquals( Arrays.asList( "configure", "vlan 200", "interface Fa0/5", "switchport access vlan 200", "interface Fa0/6",
                                     "switchport access vlan 200", "exit",
                                     "configure", "interface Fa0/5", "shutdown", "interface Fa0/6", "shutdown", "exit" ),
                      await( device, 13 ) );
        // The router parent also got the VLAN's interface.
        assertTrue( await( router, 18 ).contains( "interface Vlan200" ) );
        device.close();
        router.close();
    }

    @Test
    public void manad() throws Exception
    {
        LineDevice device = new LineDevice( "manad" );
        device.listen( 0 );
        // The two rule lines are sent joined by "|" on one add line.
        rule( 7, gate( gateType( "ManadGateWorker", "", "", "" ), device.getPort(), "", 0 ), "allow 10.0.0.1\r\nlog", 0 );
        status( 7, 0 );
        status( 7, 0 );
        status( 7, 1 );
        // Each sync starts with test; the repeated open sync sends nothing else, and the close
        // sends remove.
        assertEquals( Arrays.asList( "test", "add\t7\tallow 10.0.0.1|log", "test", "test", "remove\t7\tallow 10.0.0.1|log" ),
                      await( device, 5 ) );
        device.close();
    }

    @Test
    public void pppoe() throws Exception
    {
        LineDevice device = new LineDevice( "pppoe" );
        device.listen( 0 );
        // The RADIUS host and port point at the device, so the worker's commands reach it.
        int type = gateType( "PPPoEGateWorker", "radius.host=127.0.0.1\r\nradius.port=" + device.getPort(), "", "" );
        int rt = ruleType( type, "realm=inet\r\nattributes=Session-Timeout=3600" );
        int gid = gate( type, 1, "nas.inspector.class=Insp", 0 );
        // Tab-separated rule data: user, password, an empty field, then rule type, -1 and the
        // framed address.
        rule( 7, gid, "user7\tpass\t\t" + rt + ";-1;10.0.0.7", rt );
        status( 7, 0 );
        status( 7, 0 );
        status( 7, 1 );
        String nas = "nas " + gid + "\t127.0.0.1\tsecret\tInsp\tnas.inspector.class=Insp";
        List<String> sync = Arrays.asList( ".keepalive", nas, "list " + gid );
        List<String> commands = await( device, 15 );
        assertEquals( sync, commands.subList( 0, 3 ) );
        // The set line takes its realm and Session-Timeout from the rule type and
        // Framed-IP-Address from the rule data.
        assertEquals( Arrays.asList( "set " + gid + "\tuser7\tpass\t\tinet\tFramed-IP-Address=10.0.0.7;Session-Timeout=3600", "." ), commands.subList( 3, 5 ) );
        // On the repeated open sync only the terminating "." follows the three sync lines at 5 to
        // 7.
        assertEquals( Arrays.asList( "." ), commands.subList( 8, 9 ) );
        // Closing deletes user7 on this gate.
        assertEquals( Arrays.asList( "delete " + gid + "\tuser7", "." ), from( commands, 12 ) );
        device.close();
    }

    /** The DHCP server gate is the parent: it gets the child's ports before the child's own sync. */
    @Test
    public void dhcpParent() throws Exception
    {
        LineDevice dhcp = new LineDevice( "dhcp" );
        dhcp.listen( 0 );
        LineDevice cisco = new LineDevice( "cisco" );
        cisco.listen( 0 );
        int parent = gate( gateType( "DHCPGateWorker", "", "", "" ), dhcp.getPort(), "dhcp.lease=3600", 0 );
        int type = gateType( "vlan.CiscoVlanParentGateWorker", "", "[DEFAULT][OPEN]interface Vlan{VID}[/OPEN]"
            + "[CLOSE]shutdown Vlan{VID}[/CLOSE][REMOVE]no interface Vlan{VID}[/REMOVE][/DEFAULT]", "" );
        int gid = gate( type, cisco.getPort(), "cfg.pswd=enpass", parent );
        rule( 7, gid, "10.0.0.1:1#167772161", ruleType( type, "" ) );
        new VlanManager( MID, con ).createVlan( 100, gid, 7 );
        status( 7, 0 );
        status( 7, 0 );
        // Status 3 removes the port, where status 1 would only close it.
        status( 7, 3 );
        // Only port, removePort, gate and list tags are kept, so other DHCP traffic does not break
        // the comparison.
        List<String> ports = new java.util.ArrayList<String>();
        for( String tag : dhcp.getCommands() )
        {
            if( tag.matches( "<(port|removePort|gate|list).*" ) )
            {
                ports.add( tag );
            }
        }
        String gate = "<gate id=\"" + gid + "\" host=\"127.0.0.1\">", list = "<list gateId=\"" + gid + "\"/>";
        assertEquals( Arrays.asList( gate, list, "<port gateId=\"" + gid + "\" id=\"100\" ip=\"0A 00 00 01\"/>", gate, list,
                                     gate, list, "<removePort gateId=\"" + gid + "\" id=\"100\" ip=\"0A 00 00 01\"/>" ), ports );
        List<String> commands = await( cisco, 24 );
        assertTrue( commands.containsAll( Arrays.asList( "interface Vlan100", "no interface Vlan100" ) ) );
        dhcp.close();
        cisco.close();
    }

    /** use.script=1: the type's doSync() replaces the worker's, its parentSync() serves child gates. */
    @Test
    public void scriptGateType() throws Exception
    {
        LineDevice device = new LineDevice( "manad" );
        device.listen( 0 );
        // send() opens a new socket for each line to the gate's host and port. doSync sends "add
        // <contract> <status>" for each status, and parentSync sends the child's id.
        String script = "import seltevo.billing.server.ipn.bean.Gate;\nimport seltevo.billing.server.ipn.GateWorker;\n"
            + "void send( String line ) {\n socket = new java.net.Socket( gate.getHost(), gate.getPort() );\n"
            + " new java.io.PrintWriter( socket.getOutputStream(), true ).println( line );\n socket.close();\n}\n"
            + "void doSync() { for( status : statusList ) send( \"add \" + status.contractId + \" \" + status.status ); }\n"
            + "void parentSync( Gate child, GateWorker childWorker ) { send( \"child \" + child.getId() ); }";
        int scripted = gate( gateType( "EmptyGateWorker", "use.script=1", "", script ), device.getPort(), "", 0 );
        rule( 7, scripted, "", 0 );
        // The child gate has no device of its own (port 1); its sync must reach the device only
        // through the scripted parent.
        int child = gate( gateType( "EmptyGateWorker", "", "", "" ), 1, "", scripted );
        rule( 8, child, "", 0 );
        status( 7, 1 );
        // Waiting for the first line keeps it ahead of the child's line in the recorded order.
        await( device, 1 );
        // Changing contract 8 on the child gate makes the parent's script run parentSync, sending
        // "child <id>".
        status( 8, 0 );
        assertEquals( Arrays.asList( "add 7 1", "child " + child ), await( device, 2 ) );
        device.close();
    }

    @Test
    public void gateNotAnswering() throws Exception
    {
        // Binding and then closing a socket gives a local port with nothing listening.
        java.net.ServerSocket closed = new java.net.ServerSocket( 0 );
        closed.close();
        int gid = gate( gateType( "MikrotikTelnetGateWorker", "", MIKROTIK, "" ), closed.getLocalPort(), "", 0 );
        rule( 7, gid, "167772161", 0 );
        status( 7, 0 );
        // The status log records the unreachable gate with host and port, while the status change
        // itself does not throw.
        assertTrue( statusLog( 7 ).contains( "Шлюз недоступен - 127.0.0.1 (gate " + closed.getLocalPort() + ")" ) );
    }
}
