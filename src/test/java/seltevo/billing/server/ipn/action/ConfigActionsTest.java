/*
 * Exercises the IPN module's configuration actions end to end by sending action requests through
 * the shared ServerFixture and checking the XML replies or the database rows they leave behind.
 * Each test first clears the tables it touches with sql. It then creates records with id "0" or
 * "new", reads them back with get, list and table actions, and deletes them again. ok returns the
 * reply's root element for a request that succeeds, error returns the message of a refused one,
 * and value reads a single column straight from the database, giving null once the row is gone.
 */
package seltevo.billing.server.ipn.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.ipn.ServerFixture.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

/**
 * The module settings jobs through the server's /executer as the client sends them.
 */
public class ConfigActionsTest
{
	/**
	 * Starts the server once for the whole class, and every test below depends on it running.
	 */
	@BeforeClass
	public static void init()
		throws Exception
	{
		start();
	}

	/**
	 * Shorthand for a single-element XPath lookup, whose null result the tests use to assert that
	 * something is absent.
	 */
	private static Element select( Element root, String xpath )
	{
		return XMLUtils.selectElement( root, xpath );
	}

	@Test
	public void zones()
		throws Exception
	{
		sql( "DELETE FROM ipn_zone_1" );
		// Id "0" asks ZoneUpdate to create a zone. The reply lists the zone rows, so the new id is
		// read back by matching the title.
		Element row = select( ok( "action", "ZoneUpdate", "id", "0", "title", "Локальная" ), "//row[@title='Локальная']" );
		String id = row.getAttribute( "id" );

		assertNotNull( select( ok( "action", "ZoneList" ), "//item[@id='" + id + "' and @title='Локальная']" ) );
		// The same action with an existing id renames the zone instead of inserting a new one.
		ok( "action", "ZoneUpdate", "id", id, "title", "Мир" );
		assertEquals( "Мир", select( ok( "action", "ZoneGet", "id", id ), "zone" ).getAttribute( "title" ) );
		assertNotNull( select( ok( "action", "Zone" ), "//row[@id='" + id + "' and @title='Мир']" ) );
		// The delete reply lists the remaining zones, so the deleted id must no longer appear in
		// it.
		assertNull( select( ok( "action", "ZoneDelete", "id", id ), "//row[@id='" + id + "']" ) );

		// a missing title is the action's error
		assertEquals( "Неверный параметр", error( "action", "ZoneUpdate", "id", "0" ) );
		// An unknown action name comes back as an error with some message rather than as a reply.
		assertTrue( error( "action", "NoSuchAction" ).length() > 0 );
	}

	@Test
	public void ifaces()
		throws Exception
	{
		// Interfaces belong to a source, so source 71 is created first for module 1 after any
		// earlier sources are cleared.
		sql( "DELETE FROM ipn_iface_1", "DELETE FROM source WHERE mid=1",
			"INSERT INTO source (id, mid, source_type, title) VALUES (71, 1, 1, 'Маршрутизатор')" );
		// zone_id -1 leaves the interface without a zone, and the row is found again by its number
		// 3.
		Element root = ok( "action", "IfaceUpdate", "id", "0", "source_id", "71", "title", "eth0", "zone_id", "-1", "number", "3" );
		String id = select( root, "//row[@number='3']" ).getAttribute( "id" );
		assertEquals( "eth0", select( ok( "action", "IfaceGet", "id", id ), "iface" ).getAttribute( "title" ) );
		assertNotNull( select( ok( "action", "Iface", "source_id", "71" ), "//row[@id='" + id + "' and @zone_id='-1']" ) );
		// In SourceIfaceList the item id is the interface number 3, not the row id.
		assertNotNull( select( ok( "action", "SourceIfaceList", "source_id", "71" ), "list/item[@id='3' and @title='eth0']" ) );
		// IfaceTree groups interfaces under their source, again keyed by interface number.
		assertNotNull( select( ok( "action", "IfaceTree", "date", "01.01.2024" ), "source[@id='71']/iface[@id='3']" ) );
		assertNull( select( ok( "action", "IfaceDelete", "id", id, "source_id", "71" ), "//row" ) );
		// Removes the source so that later tests start without it.
		sql( "DELETE FROM source WHERE mid=1" );
	}

	@Test
	public void gateAndRuleTypes()
		throws Exception
	{
		// Gates, gate rules and both type tables are emptied together, since gate types link to
		// rule types and gates link to gate types.
		sql( "DELETE FROM ipn_gate_type_1", "DELETE FROM ipn_rule_type_1", "DELETE FROM ipn_gate_rule_1", "DELETE FROM ipn_gate_1" );
		ok( "action", "UpdateRuleType", "id", "0", "title", "Безлимит", "data", "allow {A}", "comment", "c" );
		// The table reply carries the new rule type's id in its row.
		String rtid = select( ok( "action", "RuleTypeTable" ), "//row[@title='Безлимит']" ).getAttribute( "id" );
		// The data text comes back as a row under rule_type/data.
		assertEquals( "allow {A}", select( ok( "action", "GetRuleType", "id", rtid ), "rule_type/data/row" ).getTextContent() );

		// a script that does not parse is refused with its position, then saved with novalid
		Element bad = ok( "action", "UpdateGateType", "id", "0", "title", "Тип", "config", "gate_manager.class=seltevo.billing.server.ipn.EmptyGateWorker",
			"rules", rtid, "script", "void sync( {" );
		// The request does not fail outright. The refusal shows only as a non-empty
		// validationError attribute, and nothing is written to ipn_gate_type_1.
		assertTrue( bad.getAttribute( "validationError" ).length() > 0 );
		assertNull( value( "SELECT id FROM ipn_gate_type_1" ) );

		Element root = ok( "action", "UpdateGateType", "id", "0", "title", "Тип", "config", "gate_manager.class=seltevo.billing.server.ipn.EmptyGateWorker",
			"rules", rtid, "script", "void sync() { }" );
		// A saved gate type reports its id in a newid element.
		String gtid = select( root, "newid" ).getAttribute( "id" );
		// the new type keeps its rule types
		assertNotNull( select( ok( "action", "RuleTypeList", "gtid", gtid ), "list/item[@id='" + rtid + "']" ) );
		assertNotNull( select( ok( "action", "GateTypeTable" ), "//row[@id='" + gtid + "' and @title='Тип']" ) );
		assertNotNull( select( ok( "action", "GateTypeList" ), "list/item[@id='" + gtid + "']" ) );
		assertEquals( "void sync() { }", select( ok( "action", "GetGateType", "id", gtid ), "gate_type/script/row" ).getTextContent() );
		// GateTypeClasses reads the gate_manager.class value out of the type's config text and
		// returns it as an attribute named gate_manager.
		assertEquals( "seltevo.billing.server.ipn.EmptyGateWorker", select( ok( "action", "GateTypeClasses", "gtid", gtid ), "classes" ).getAttribute( "gate_manager" ) );

		// a type in use by a gate, a rule type in use by a gate type, stay
		sql( "INSERT INTO ipn_gate_1 (type, host, port, comment) VALUES (" + gtid + ", 'gw', 23, '')" );
		// While a gate of this type exists, the delete is refused with a message starting "Тип
		// используется", and the rule type is likewise held by the gate type.
		assertTrue( error( "action", "DeleteGateType", "id", gtid ).startsWith( "Тип используется" ) );
		assertTrue( error( "action", "DeleteRuleType", "id", rtid ).length() > 0 );
		sql( "DELETE FROM ipn_gate_1" );
		// the deleted type's rule types are free again
		ok( "action", "DeleteGateType", "id", gtid );
		// Once the gate type is deleted, RuleTypeList for its id has no items, so the rule type
		// can be deleted next.
		assertNull( select( ok( "action", "RuleTypeList", "gtid", gtid ), "list/item" ) );
		ok( "action", "DeleteRuleType", "id", rtid );
		assertNull( value( "SELECT id FROM ipn_rule_type_1" ) );
	}

	@Test
	public void rulePatterns()
		throws Exception
	{
		sql( "DELETE FROM ipn_rule_pattern_1" );
		// pid "new" creates a pattern whose text has two lines separated by \n.
		ok( "action", "UpdatePatternRule", "pid", "new", "title", "Шаблон", "pattern", "add {A}\nallow {A}" );
		// PatternRuleList returns generic columns, with f0 holding the id and f1 the title.
		String pid = select( ok( "action", "PatternRuleList" ), "//row[@f1='Шаблон']" ).getAttribute( "f0" );
		// Each line of the pattern comes back as one row, so two lines give two rows.
		assertEquals( 2, select( ok( "action", "PatternRule", "pid", pid ), "pattern" ).getElementsByTagName( "row" ).getLength() );
		assertEquals( "allow 10.0.0.1", ( (Element)ok( "action", "AddPatternRule", "pid", pid, "addr", "10.0.0.1" ).getElementsByTagName( "row" ).item( 1 ) ).getTextContent() );
		ok( "action", "DeletePatternRule", "pid", pid );
		// Deleting the only pattern leaves the table empty.
		assertNull( value( "SELECT id FROM ipn_rule_pattern_1" ) );
	}

	@Test
	public void gates()
		throws Exception
	{
		// Type 5 is inserted directly with a gate_manager.class config so that a real type id
		// exists for the gate created below.
		sql( "DELETE FROM ipn_gate_1", "DELETE FROM ipn_gate_address_1", "DELETE FROM ipn_gate_type_1", "DELETE FROM ipn_user_gate_1",
			"INSERT INTO ipn_gate_type_1 (id, title, config) VALUES (5, 'Mikrotik', 'gate_manager.class=seltevo.billing.server.ipn.MikrotikGateWorker')" );
		// Type 0 makes a folder gate with no host address, whose id is then read from the database
		// by its host text.
		ok( "action", "UpdateGate", "id", "new", "host", "Папка", "type", "0", "comment", "" );
		String folder = value( "SELECT id FROM ipn_gate_1 WHERE host='Папка'" );
		ok( "action", "UpdateGate", "id", "new", "host", "10.1.1.1", "port", "8728", "type", "5", "keyword", "k", "comment", "ядро", "config", "a=1", "parent_id", "0" );
		String gid = value( "SELECT id FROM ipn_gate_1 WHERE host='10.1.1.1'" );
		Element get = ok( "action", "GetGate", "id", gid );
		assertEquals( "ядро", select( get, "gate" ).getAttribute( "comment" ) );
		assertEquals( "a=1", select( get, "gate/config/row" ).getTextContent() );

		// update=move with ids places the listed gates under the gate given as id, here the
		// folder.
		ok( "action", "UpdateGate", "update", "move", "ids", gid, "id", folder );
		Element tree = ok( "action", "GateInfo" );
		// GateInfo returns the gates as nested rows, so the moved gate is found somewhere below
		// the folder's row.
		assertNotNull( select( tree, "//row[@id='" + folder + "']//row[@id='" + gid + "' and @typeId='5']" ) );

		// sub is a type 0 gate under gid and leaf is a type 5 gate under sub, giving the chain
		// leaf → sub → gid.
		sql( "INSERT INTO ipn_gate_1 (parent_id, type, host, port) VALUES (" + gid + ", 0, 'sub', 0)" );
		String sub = value( "SELECT id FROM ipn_gate_1 WHERE host='sub'" );
		sql( "INSERT INTO ipn_gate_1 (parent_id, type, host, port) VALUES (" + sub + ", 5, 'leaf', 1)" );
		String leaf = value( "SELECT id FROM ipn_gate_1 WHERE host='leaf'" );
		// the parent past folder gates
		assertEquals( gid, select( ok( "action", "GetParentGate", "gid", leaf ), "parent" ).getAttribute( "gid" ) );

		sql( "INSERT INTO ipn_user_gate_1 (cid, fwid, rule_txt) VALUES (1, " + gid + ", '')" );
		// A gate referenced from ipn_user_gate_1 cannot be deleted.
		assertEquals( "Шлюз используется в договорах.", error( "action", "DeleteGate", "id", gid ) );
		sql( "DELETE FROM ipn_user_gate_1" );
		// leaf has no children and no contract rules, so its delete succeeds.
		ok( "action", "DeleteGate", "id", leaf );
		assertNull( value( "SELECT id FROM ipn_gate_1 WHERE id=" + leaf ) );
	}

	@Test
	public void serviceLinks()
		throws Exception
	{
		// Service 81 is created for module 1 because the link data below refers to it through
		// sid=81.
		sql( "DELETE FROM ipn_service_1", "DELETE FROM ipn_service_link_plan_1", "DELETE FROM service WHERE mid=1",
			"INSERT INTO service (id, mid, title) VALUES (81, 1, 'Интернет')" );
		// The plan update reply carries the new plan's id on its root element.
		String plan = ok( "action", "ServiceLinkPlanUpdate", "id", "0", "title", "План" ).getAttribute( "id" );
		assertNotNull( select( ok( "action", "ServiceLinkPlanList" ), "list/item[@id='" + plan + "' and @title='План']" ) );

		// The link data is a query string. It covers sid=81 over the whole address space from 0 to
		// 4294967295 (2^32 − 1) and all ports from 0 to 65535, with an empty diffServ.
		ok( "action", "UpdateServiceLink", "id", "0", "plan", plan, "data", "pos=1&sid=81&addr1=0&addr2=4294967295&port1=0&port2=65535&diffServ=" );
		Element info = ok( "action", "ServiceLinkInfo", "plan", plan, "sid", "-1" );
		// ServiceLinkInfo with sid -1 lists the plan's links with their service titles, and is
		// used here to find the new link's id.
		Element row = select( info, "//row[@service='Интернет']" );
		assertTrue( select( ok( "action", "GetServiceLink", "id", row.getAttribute( "id" ) ), "service_link" ).getAttribute( "data" ).contains( "sid=81" ) );
		// diffServ=12 is refused with a message about the ToS/DiffServ mask.
		assertTrue( error( "action", "UpdateServiceLink", "id", "0", "plan", plan, "data", "sid=81&diffServ=12" ).startsWith( "Маска ToS/DiffServ" ) );

		// Cloning appends " копия" to the title and copies the plan's links, so the copy has
		// exactly one link.
		String copy = ok( "action", "ServiceLinkPlanClone", "id", plan ).getAttribute( "id" );
		assertEquals( "План копия", value( "SELECT title FROM ipn_service_link_plan_1 WHERE id=" + copy ) );
		assertEquals( "1", value( "SELECT count(*) FROM ipn_service_1 WHERE plan_id=" + copy ) );
		// A plan that still has links cannot be deleted.
		assertTrue( error( "action", "ServiceLinkPlanDelete", "id", copy ).startsWith( "Невозможно удалить план" ) );

		// with a closed period a boundary may not move into it
		setup.put( "closed.date", "31.01.2024" );
		// setup is shared fixture state. With the period closed up to 31.01.2024, moving the start
		// to 01.03.2024 gives an empty check result, while 01.01.2024 falls inside the closed
		// period and gives a message.
		assertEquals( "", select( ok( "action", "CheckServiceLink", "id", row.getAttribute( "id" ), "date1", "01.03.2024" ), "check" ).getAttribute( "check" ) );
		assertTrue( select( ok( "action", "CheckServiceLink", "id", row.getAttribute( "id" ), "date1", "01.01.2024" ), "check" ).getAttribute( "check" ).length() > 0 );
		// Removing the key keeps the closed period from leaking into other tests.
		setup.remove( "closed.date" );

		ok( "action", "DeleteServiceLink", "id", row.getAttribute( "id" ) );
		// The copy's links are removed first so that the plan delete is allowed.
		sql( "DELETE FROM ipn_service_1 WHERE plan_id=" + copy );
		ok( "action", "ServiceLinkPlanDelete", "id", copy );
		assertNull( value( "SELECT id FROM ipn_service_link_plan_1 WHERE id=" + copy ) );
		sql( "DELETE FROM service WHERE mid=1" );
	}
}
