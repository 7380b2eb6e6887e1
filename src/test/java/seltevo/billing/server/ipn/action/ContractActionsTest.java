/*
 * Drives the contract-side IPN actions through the shared ServerFixture. These cover gate rules of
 * several gate kinds, rule generation from templates, VLAN and port allocation, address ranges,
 * traffic statistics and reports, detail and recalculation tasks, contract status, and two SOAP
 * web services. Before every test, startWith clears the tables these actions write and recreates
 * contracts 901 and 902, so each test builds its own gates and types. Most tests create a gate
 * with the gate helper, call actions with ok or error, and check either the XML reply or the rows
 * read with value.
 */
package seltevo.billing.server.ipn.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.ipn.ServerFixture.*;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.modules.ipn.common.WSIpList;
import ru.seltevo.bgbilling.modules.ipn.common.WSRuleTypeLog;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.RuleTypeLog;
import ru.seltevo.common.XMLUtils;

/**
 * The contract's jobs (gate rules, VLANs, addresses, statistics, tasks) and the new-style actions and
 * web services, through the server as the client calls them. Contracts 901 and 902.
 */
public class ContractActionsTest
{
	/**
	 * Runs before each test rather than once, because the tests write overlapping tables and rely
	 * on ids such as gate type 1 or rule type 31 being free.
	 */
	@Before
	public void clean()
		throws Exception
	{
		startWith( "DELETE FROM contract WHERE id IN (901, 902)", "DELETE FROM ipn_gate_1", "DELETE FROM ipn_gate_type_1", "DELETE FROM ipn_rule_type_1",
			"DELETE FROM ipn_gate_rule_1", "DELETE FROM ipn_user_gate_1", "DELETE FROM ipn_user_gate_rule_log_1", "DELETE FROM ipn_gate_vlan_1",
			"DELETE FROM ipn_gate_contract_port_1", "DELETE FROM ipn_contract_status_1", "DELETE FROM ipn_contract_status_log_1",
			"DELETE FROM ipn_user_range_1", "DELETE FROM ipn_user_source_1", "DELETE FROM ipn_iface_1", "DELETE FROM detail_create_task_1",
			"DELETE FROM run_task", "DELETE FROM service WHERE mid=1", "DELETE FROM source WHERE mid=1",
			"INSERT INTO contract (id, title, comment, date1) VALUES (901, 'Д-901', '', '2024-01-01'), (902, 'Д-902', '', '2024-01-01')" );
	}

	/**
	 * Returns null when nothing matches, which the assertNull checks rely on.
	 */
	private static Element select( Element root, String xpath )
	{
		return XMLUtils.selectElement( root, xpath );
	}

	/** A gate of a new gate type with the given type config and gate config. */
	private static String gate( int gtid, String typeConfig, String rule, String gateConfig )
		throws Exception
	{
		// The gate type is given exactly the id passed in. The gate is inserted with that type,
		// host "h" plus the id, and port 1.
		sql( "INSERT INTO ipn_gate_type_1 (id, title, config, rule) VALUES (" + gtid + ", 't" + gtid + "', '" + typeConfig + "', '" + rule + "')",
			"INSERT INTO ipn_gate_1 (type, host, port, comment, config) VALUES (" + gtid + ", 'h" + gtid + "', 1, '', '" + gateConfig + "')" );
		// The newest gate has the highest id, which is taken to be the one just inserted.
		return value( "SELECT max(id) FROM ipn_gate_1" );
	}

	@Test
	public void contractGateRules()
		throws Exception
	{
		sql( "INSERT INTO ipn_rule_type_1 (id, title, data) VALUES (31, 'Полный', '')" );
		// The gate config lists two interfaces, eth1 and eth2, as iface keys separated by \r\n.
		String empty = gate( 1, "gate_manager.class=seltevo.billing.server.ipn.EmptyGateWorker", "", "iface.eth1=uplink\r\niface.eth2=down" );

		// id "new" creates the rule, and the two addresses on separate lines come back as two rows
		// in GetContractRule.
		ok( "action", "UpdateContractRule", "cid", "901", "id", "new", "fwid", empty, "rtid", "31", "rule", "10.0.0.1\n10.0.0.2" );
		String id = value( "SELECT id FROM ipn_user_gate_1 WHERE cid=901" );
		Element rule = select( ok( "action", "GetContractRule", "id", id ), "rule" );
		assertEquals( "31", rule.getAttribute( "rtid" ) );
		assertEquals( 2, rule.getElementsByTagName( "row" ).getLength() );
		assertNotNull( select( ok( "action", "GateContractInfo", "cid", "901" ), "gates/item[@id='" + id + "' and @gid='" + empty + "']" ) );
		// Saving the rule also writes one entry to contract 901's rule log.
		assertEquals( "1", value( "SELECT count(*) FROM ipn_user_gate_rule_log_1 WHERE cid=901" ) );

		// free interfaces: those of other contracts' rules are taken
		sql( "INSERT INTO ipn_user_gate_1 (cid, fwid, rule_txt) VALUES (902, " + empty + ", 'eth2')" );
		// eth2 is used by contract 902's rule on the same gate, so only eth1 is offered to 901.
		Element free = ok( "action", "FreeIfaceList", "cid", "901", "gate", empty );
		assertNotNull( select( free, "list/item[@id='eth1']" ) );
		assertNull( select( free, "list/item[@id='eth2']" ) );

		ok( "action", "UpdateEmptyContractRule", "cid", "902", "id", "new", "fwid", empty );
		// An empty rule is stored with rule_txt 'empty'.
		assertEquals( "1", value( "SELECT count(*) FROM ipn_user_gate_1 WHERE cid=902 AND rule_txt='empty'" ) );

		// Dlink: a port of another contract on the gate is refused
		String dlink = gate( 2, "", "", "" );
		// The Dlink rule text is port:address pairs separated by ';', so contract 901 takes ports
		// 5 and 6.
		ok( "action", "UpdateDlinkContractRule", "cid", "901", "id", "new", "fwid", dlink, "rtid", "0", "rule", "5:10.0.0.1;6:10.0.0.2" );
		// Port 6 is already held by 901, so 902 is refused with that port named in the message.
		assertEquals( "Порт 6 уже используется", error( "action", "UpdateDlinkContractRule", "cid", "902", "id", "new", "fwid", dlink, "rtid", "0", "rule", "6:10.0.0.9" ) );

		// RADIUS PPPoE: login, password and VRFs
		String pppoe = gate( 3, "vrf.1=inet\nvrf.2=vpn", "", "" );
		// The type config defines two VRFs, and the rule stores the login and password along with
		// the rule text.
		ok( "action", "RadiusPPPoEUpdateContractRule", "cid", "901", "id", "new", "fwid", pppoe, "rtid", "31", "rule", "31;1;10.0.0.5", "login", "user1", "pswd", "secret" );
		String pid = value( "SELECT id FROM ipn_user_gate_1 WHERE fwid=" + pppoe );
		assertEquals( "user1", select( ok( "action", "RadiusPPPoEGetContractRule", "id", pid, "gtid", "3" ), "table" ).getAttribute( "login" ) );
		// A second contract asking for login user1 on the same gate type is refused.
		assertEquals( "Такой логин уже существует!", error( "action", "RadiusPPPoEUpdateContractRule", "cid", "902", "id", "new", "fwid", pppoe,
			"rtid", "31", "rule", "", "login", "user1", "pswd", "x" ) );
		// There is one item per vrf key in the type config: vrf.1 and vrf.2.
		assertEquals( 2, ok( "action", "RadiusPPPoEVRFList", "gtid", "3" ).getElementsByTagName( "item" ).getLength() );

		// Cisco: ACLs of the gate, the first free position on the ACL
		String cisco = gate( 4, "", "", "acl.7.name=CLIENTS\r\nacl.7.from.pos=100\r\nacl.7.on.contract=10" );
		// ACL 7 is offered under the name given by acl.7.name.
		assertNotNull( select( ok( "action", "CiscoAclList", "gate", cisco ), "list/item[@id='7' and @title='CLIENTS']" ) );
		ok( "action", "UpdateCiscoContractRule", "cid", "901", "id", "new", "fwid", cisco, "rtid", "31", "rule", "10.0.0.1$PARAMS$ACL:7" );
		ok( "action", "UpdateCiscoContractRule", "cid", "902", "id", "new", "fwid", cisco, "rtid", "31", "rule", "10.0.0.2$PARAMS$ACL:7" );
		// The ACL starts at position 100 and hands out 10 positions per contract. Contract 901
		// holds the first block, so 902's rule records FROM_POS:110.
		assertTrue( value( "SELECT rule_txt FROM ipn_user_gate_1 WHERE fwid=" + cisco + " AND cid=902" ).contains( "FROM_POS:110" ) );
		// Without the $PARAMS$ACL: part no ACL is chosen, and the rule is refused.
		assertEquals( "Не выбран ACL", error( "action", "UpdateCiscoContractRule", "cid", "902", "id", "new", "fwid", cisco, "rtid", "31", "rule", "10.0.0.3" ) );

		// a rule is deleted only from a removed contract (status 3)
		assertTrue( error( "action", "DeleteContractRule", "cid", "901", "id", id ).length() > 0 );
		// Status 3 marks the contract as removed, after which its rules may be deleted.
		sql( "INSERT INTO ipn_contract_status_1 (cid, status) VALUES (901, 3)" );
		ok( "action", "DeleteContractRule", "cid", "901", "id", id );
		assertNull( value( "SELECT id FROM ipn_user_gate_1 WHERE id=" + id ) );
	}

	@Test
	public void generatedRules()
		throws Exception
	{
		sql( "INSERT INTO ipn_rule_type_1 (id, title, data) VALUES (31, 'Полный', '')" );
		// The DEFAULT block holds placeholders for the contract id and the VLAN id, and the LOOP
		// block is repeated for each address.
		String template = "[DEFAULT]cid {CID} vlan {VID}\n<LOOP>allow {A}</LOOP>[/DEFAULT]";
		// The template is stored as the rule of gate type 6.
		String parent = gate( 6, "", template, "" );
		// Child gate sw sits under the parent, and VLAN 120 is bound to contract 901 on the parent
		// only.
		sql( "INSERT INTO ipn_gate_1 (parent_id, type, host, port) VALUES (" + parent + ", 6, 'sw', 1)",
			"INSERT INTO ipn_gate_vlan_1 (vid, gid, cid) VALUES (120, " + parent + ", 901)" );
		String child = value( "SELECT id FROM ipn_gate_1 WHERE host='sw'" );

		// The address list is a single address given as an integer, which the generated rule
		// prints as 10.0.0.1.
		assertTrue( select( ok( "action", "GenerateRule", "cid", "901", "rtid", "31", "gtid", "6", "address_list", "167772161" ), "rule" ).getTextContent().contains( "allow 10.0.0.1" ) );
		assertTrue( select( ok( "action", "MikrotikGenerateRule", "cid", "901", "rtid", "31", "gtid", "6", "address_list", "167772161" ), "rule" ).getTextContent().contains( "cid 901" ) );
		// Given the child gate, the VLAN is still found as 120 through its parent.
		assertTrue( select( ok( "action", "CiscoVlanGenerateRule", "cid", "901", "rtid", "31", "gtid", "6", "gid", child, "address_list", "167772161" ), "rule" ).getTextContent().contains( "vlan 120" ) );
		// This generator takes its address list in a different form from the others, and its
		// output must still show VLAN 120.
		assertTrue( select( ok( "action", "CiscoSSHSwitchGenerateRule", "cid", "901", "rtid", "31", "gtid", "6", "gid", child, "address_list", "10.0.0.1:5#167772161" ), "rule" ).getTextContent().contains( "vlan 120" ) );
	}

	@Test
	public void vlans()
		throws Exception
	{
		// vlan.range=100-101 leaves exactly two VLANs to hand out.
		String gid = gate( 5, "", "", "vlan.range=100-101" );
		// Contract 901 gets the first VLAN of the range, 100.
		ok( "action", "UpdateContactGateVlan", "cid", "901", "gid", gid );
		assertEquals( "100", select( ok( "action", "GetVlan", "cid", "901", "gateId", gid ), "vlan" ).getAttribute( "vid" ) );
		assertNotNull( select( ok( "action", "GetContractVlanList", "cid", "901" ), "//row[@id='" + gid + "' and @vlan='100']" ) );
		// vl is 1 for a VLAN in use and -1 for one not taken, and 101 is still free here.
		assertEquals( "1", select( ok( "action", "GetUsedVlan", "gid", gid, "vlanId", "100" ), "vlan" ).getAttribute( "vl" ) );
		assertEquals( "-1", select( ok( "action", "GetUsedVlan", "gid", gid, "vlanId", "101" ), "vlan" ).getAttribute( "vl" ) );
		// Contract 902 takes 101, the last VLAN in the range.
		ok( "action", "UpdateContactGateVlan", "cid", "902", "gid", gid );
		// A further request from 902 finds the range exhausted.
		assertTrue( error( "action", "UpdateContactGateVlan", "cid", "902", "gid", gid ).startsWith( "Больше нет свободных vlan" ) );
		// A gate with bound VLANs cannot be deleted.
		assertTrue( error( "action", "DeleteGate", "id", gid ).startsWith( "Для данного шлюза есть привязанные Vlan" ) );

		// UpdateVlan sets the VLAN directly, and 150 is accepted even though it lies outside
		// vlan.range.
		ok( "action", "UpdateVlan", "cid", "901", "gid", gid, "vlanId", "150" );
		assertEquals( "150", value( "SELECT vid FROM ipn_gate_vlan_1 WHERE cid=901" ) );
		// The gate is listed with is_used 1 once 901 has a VLAN on it.
		assertNotNull( select( ok( "action", "GetContractVlanGateAvailableList", "cid", "901" ), "//row[@id='" + gid + "' and @is_used='1']" ) );
		ok( "action", "DeleteContactGateVlan", "cid", "901", "gid", gid );
		// After the delete, contract 901 has no VLAN row left.
		assertNull( value( "SELECT vid FROM ipn_gate_vlan_1 WHERE cid=901" ) );
	}

	@Test
	public void addressRanges()
		throws Exception
	{
		// Interface 1 on source 71 is what the ifaces value "71_1" below refers to. User 1
		// supplies the name shown in the address file template.
		sql( "INSERT INTO ipn_iface_1 (source_id, number, title, zone_id) VALUES (71, 1, 'eth1', 5)", "INSERT INTO user (id, login, name) VALUES (1, 'admin', 'Админ') ON DUPLICATE KEY UPDATE login='admin'" );
		// 10.0.0.0/30
		ok( "action", "UpdateContractAddress", "id", "new", "cid", "901", "comment", "офис", "ifaces", "71_1", "addr1", "167772160", "mask", "30",
			"date1", "01.01.2024", "port1", "0", "port2", "65535" );
		String id = value( "SELECT id FROM ipn_user_range_1 WHERE cid=901" );
		// addr1 167772160 with mask 30 spans 2^(32−30) = 4 addresses, so addr2 is stored as
		// 167772160 + 4 − 1 = 167772163.
		assertEquals( "167772163", value( "SELECT addr2 FROM ipn_user_range_1 WHERE id=" + id ) );
		// 167772161 lies inside 901's range on the same interface, so 902's single-address range
		// is refused as a conflict.
		assertTrue( error( "action", "UpdateContractAddress", "id", "new", "cid", "902", "comment", "", "ifaces", "71_1", "addr1", "167772161", "addr2", "167772161",
			"date1", "01.01.2024", "port1", "0", "port2", "65535" ).startsWith( "Обнаружен конфликт адресов" ) );

		// The range is listed for a date after its start.
		assertNotNull( select( ok( "action", "AddressContractInfo", "cid", "901", "net", "1", "date", "01.02.2024" ), "//row[@id='" + id + "']" ) );
		Element address = select( ok( "action", "GetContractAddress", "id", id ), "address" );
		// ifaces are stored as source_number pairs.
		assertEquals( "71_1", address.getAttribute( "ifaces" ) );
		assertEquals( "офис", address.getAttribute( "comment" ) );
		Element list = ok( "action", "GetAddressesList", "cid", "901", "year", "2024" );
		// The list prints the range 167772160 to 167772163 as dotted addresses.
		assertEquals( "10.0.0.0-10.0.0.3", select( list, "listAddress/item" ).getAttribute( "ip" ) );
		// user_name comes from user 1, inserted above.
		assertEquals( "admin", select( list, "file_template" ).getAttribute( "user_name" ) );
		// The search by address alone, with -1 for mask and port and empty filters, finds contract
		// 901.
		assertNotNull( select( ok( "action", "FindAddress", "addr", "167772161", "ifaces", "", "list", "0", "comment", "", "mask", "-1", "port", "-1" ), "//record[@cid='901']" ) );

		// the upper half moves to contract 902 from 01.06.2024
		ok( "action", "MoveAddress", "id", id, "new_cid", "902", "addr1", "167772162", "addr2", "167772163", "port1", "0", "port2", "65535",
			"date", "01.06.2024", "ifaces", "71_1" );
		// The moved half becomes a new range of contract 902 starting at 167772162.
		String moved = value( "SELECT id FROM ipn_user_range_1 WHERE cid=902" );
		assertEquals( "167772162", value( "SELECT addr1 FROM ipn_user_range_1 WHERE id=" + moved ) );

		// Deleting the range also removes its ipn_user_source_1 links, as the next checks show.
		ok( "action", "DeleteContractAddress", "cid", "902", "id", moved );
		assertNull( value( "SELECT id FROM ipn_user_range_1 WHERE id=" + moved ) );
		assertNull( value( "SELECT aid FROM ipn_user_source_1 WHERE aid=" + moved ) );
		// User 1 is removed again because clean does not touch the user table.
		sql( "DELETE FROM user WHERE id=1" );
	}

	@Test
	public void statistics()
		throws Exception
	{
		// The statistics table name carries the current year and month, so the data is written for
		// the current period.
		String month = new SimpleDateFormat( "yyyyMM" ).format( new Date() );
		// Both data rows fall on the first day of the current month.
		String day = new SimpleDateFormat( "yyyy-MM-01" ).format( new Date() );
		sql( "INSERT INTO service (id, mid, title) VALUES (81, 1, 'Интернет')",
			"INSERT INTO ipn_user_range_1 (id, cid, addr1, addr2, date1) VALUES (501, 901, 167772160, 167772163, '2024-01-01')",
			"DROP TABLE IF EXISTS ipn_contract_data_1_" + month,
			"CREATE TABLE ipn_contract_data_1_" + month + " (dt date, hh int, source_id int, cid int, aid int, sid int, amount bigint)",
			"INSERT INTO ipn_contract_data_1_" + month + " VALUES ('" + day + "', 1, 71, 901, 501, 81, 3145728), ('" + day + "', 2, 71, 901, 501, 81, 1048576)" );
		// The month is sent without a leading zero, so "03" is parsed and sent as "3".
		String[] period = { "year", month.substring( 0, 4 ), "month", String.valueOf( Integer.parseInt( month.substring( 4 ) ) ) };

		Element stat = ok( "action", "GetStatData", "cid", "901", "list", "1", "sid", "81", "aid", "501", period[0], period[1], period[2], period[3] );
		// all is the sum over the month: 3145728 + 1048576 = 4194304.
		assertEquals( "4194304", select( stat, "stat" ).getAttribute( "all" ) );
		assertNotNull( select( stat, "listServices/item[@id='81']" ) );

		// post returns the raw response bytes. With contentType binary they hold a serialized
		// JasperPrint that JRLoader reads back.
		byte[] report = post( "executer", "module", "ipn", "mid", "1", "action", "GetJasperStatData", "cid", "901", "sid", "81", "aid", "501",
			period[0], period[1], period[2], period[3], "contentType", "binary" );
		JasperPrint print = (JasperPrint)JRLoader.loadObject( new ByteArrayInputStream( report ) );
		assertEquals( 1, print.getPages().size() );
		// 4194304 bytes is 4 × 1048576, so the report's total reads "Всего: 4Мб".
		assertTrue( print.getPages().get( 0 ).getElements().stream()
			.anyMatch( e -> e instanceof JRPrintText && "Всего: 4Мб".equals( ( (JRPrintText)e ).getFullText() ) ) );
		// The month table is dropped here because clean does not know its name.
		sql( "DROP TABLE ipn_contract_data_1_" + month );
	}

	@Test
	public void detailAndRecalculationTasks()
		throws Exception
	{
		sql( "INSERT INTO ipn_user_range_1 (id, cid, addr1, addr2, date1) VALUES (501, 901, 167772160, 167772163, '2024-01-01')",
			"INSERT INTO ipn_user_source_1 (aid, source_id, iface) VALUES (501, 71, 1)" );
		// A single-hour detail task and a month detail task each add one row for source 71, which
		// is address 501's source.
		ok( "action", "CreateDetail", "cid", "901", "address_id", "501", "date", "02.02.2024", "hour", "10", "mail", "a@b.ru" );
		ok( "action", "CreateDetailMonth", "cid", "901", "address_id", "501", "date1", "01.02.2024", "date2", "29.02.2024", "file", "d.zip" );
		assertEquals( "2", value( "SELECT count(*) FROM detail_create_task_1 WHERE source_id=71" ) );
		// Without an hour, the single-hour task is refused.
		assertEquals( "Укажите час", error( "action", "CreateDetail", "cid", "901", "address_id", "501", "date", "02.02.2024", "mail", "a@b.ru" ) );

		ok( "action", "Recalculate", "date", "01.02.2024", "mail", "", "cids", "901", "comment", "c" );
		ok( "action", "MaxRecalculate", "date", "01.02.2024", "mail", "", "cids", "901" );
		// Recalculate and MaxRecalculate each queue one run_task with status 0.
		assertEquals( "2", value( "SELECT count(*) FROM run_task WHERE status=0" ) );
		setup.put( "closed.date", "31.03.2024" );
		// With the period closed through 31.03.2024, a recalculation from 01.02.2024 is refused.
		assertEquals( "Запрещено переначисление в закрытом периоде", error( "action", "Recalculate", "date", "01.02.2024", "mail", "", "cids", "901" ) );
		// The key is removed so that the closed period does not reach other tests.
		setup.remove( "closed.date" );
	}

	@Test
	public void statusAndModuleActions()
		throws Exception
	{
		String gid = gate( 1, "gate_manager.class=seltevo.billing.server.ipn.EmptyGateWorker", "", "" );
		sql( "INSERT INTO ipn_user_gate_1 (cid, fwid, rule_txt) VALUES (901, " + gid + ", '')" );
		// The reply echoes the new status, which is also stored for the contract.
		assertEquals( "2", select( ok( "action", "SetContractStatus", "cid", "901", "status", "2" ), "gate" ).getAttribute( "status" ) );
		assertEquals( "2", value( "SELECT status FROM ipn_contract_status_1 WHERE cid=901" ) );
		// Status 5 is refused with a message starting with Error.
		assertTrue( error( "action", "SetContractStatus", "cid", "901", "status", "5" ).startsWith( "Error" ) );

		ok( "action", "SynchronizeResources" );
		// After resources are synchronized, the client is told it need not reload its menu items.
		assertEquals( "false", select( ok( "action", "GetNeedLoadMenuItems" ), "needElement" ).getAttribute( "need" ) );
	}

	@Test
	public void newStyleActions()
		throws Exception
	{
		// port.range=1-4 gives four ports to allocate on this gate.
		String gid = gate( 1, "", "", "port.range=1-4\r\ncustomer.control=1" );
		// Gate type 1 is linked to rule types 31 and 32, and contract 901 starts with rule type 31
		// on the gate.
		sql( "INSERT INTO ipn_rule_type_1 (id, title) VALUES (31, 'Полный'), (32, 'Ночной')", "INSERT INTO ipn_gate_rule_1 VALUES (1, 31), (1, 32)",
			"INSERT INTO ipn_user_gate_1 (cid, fwid, rule_txt, rtid) VALUES (901, " + gid + ", '', 31)" );

		// count 2 asks for two ports, and ports 1 and 2 are assigned, as the next reply shows.
		ok( "action", "GatePort", "operation", "updateGatePort", "cid", "901", "gateId", gid, "count", "2" );
		Element ports = ok( "action", "GatePort", "operation", "getGatePortMaps", "cid", "901" );
		// getGatePortMaps returns a list of maps with the ports as comma-joined text.
		assertEquals( "1,2", select( ports, "return/list/map/entry[@key='ports']/string" ).getTextContent() );
		// getGatePortMap for a single gate returns the same ports as a list of int elements.
		assertEquals( 2, select( ok( "action", "GatePort", "operation", "getGatePortMap", "cid", "901", "gateId", gid ), "return/map/entry[@key='ports']/list" )
			.getElementsByTagName( "int" ).getLength() );
		// Port 1 belongs to 901, so 902's request is refused. The expected text ends with a space.
		assertEquals( "Введенные порты уже заняты на данном шлюзе ",
			error( "action", "GatePort", "operation", "updateGatePort", "cid", "902", "gateId", gid, "ports", "1" ) );
		// The contract monitor lists the titles of the contracts using the gate.
		assertEquals( "Д-901", select( ok( "action", "GateContract", "operation", "getContractMonitor", "gateId", gid ), "return/list/string" ).getTextContent() );

		// The parameter gate_<gid> selects rule type 32 for that gate, and save=1 writes it.
		Element rules = ok( "action", "GateRuleControl", "cid", "901", "save", "1", "gate_" + gid, "32" );
		// The reply lists the gates with their rule type ids.
		assertEquals( "32", select( rules, "param[@name='gates']/list/map/entry[@key='ruleTypeId']/int" ).getTextContent() );
		assertEquals( "32", value( "SELECT rtid FROM ipn_user_gate_1 WHERE cid=901" ) );

		// the web services on their loopback port
		String ws = "http://127.0.0.1:" + wsPort + "/ipn/";
		// The service is located by its WSDL and its qualified service name, then called through
		// the WSRuleTypeLog interface.
		WSRuleTypeLog log = Service.create( new URL( ws + "WSRuleTypeLog?wsdl" ), new QName( "http://server.ipn.modules.bgbilling.seltevo.ru/", "WSRuleTypeLogImplService" ) )
			.getPort( WSRuleTypeLog.class );
		List<RuleTypeLog> logList = log.logList( 901, Integer.parseInt( gid ) );
		// After the rule type change above, the log for contract 901 on this gate holds one entry.
		assertEquals( 1, logList.size() );
		sql( "INSERT INTO ipn_user_range_1 (id, cid, addr1, addr2, date1) VALUES (501, 901, 167772160, 167772163, '2024-01-01')" );
		WSIpList ipList = Service.create( new URL( ws + "WSIpList?wsdl" ), new QName( "http://server.ipn.modules.bgbilling.seltevo.ru/", "WSIpListImplService" ) )
			.getPort( WSIpList.class );
		// null is passed as the second argument, and the single range 501 comes back with its
		// upper address 167772163.
		List<AddressRange> ranges = ipList.getRanges( 901, null );
		assertEquals( 167772163L, ranges.get( 0 ).getAddr2() );
	}
}
