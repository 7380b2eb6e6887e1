/*
 * Drives the IPN module through contract events fired into the running server and checks the reply
 * text and the rows left behind. clean() starts the server once, empties the module-1 IPN tables
 * and run_task, and recreates contracts 903 and 904 dated 2024-01-01. fire() builds the event's
 * parameter map from alternating name and value strings and returns the server's reply, which is
 * "ok" or a message. count() and value() read single values back through ServerFixture.
 */
package seltevo.billing.server.ipn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.ipn.ServerFixture.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetErrorLogModulesEvent;

/**
 * Contract events fired by the server stand-in into Module.moduleAction, and the module's other host
 * entry points. Contracts 903 and 904.
 */
public class ModuleEventsTest
{
	@Before
	public void clean()
		throws Exception
	{
		// The contract rows are deleted and inserted last, after the IPN tables that refer to them
		// are emptied.
		startWith( "DELETE FROM ipn_user_range_1", "DELETE FROM ipn_user_source_1", "DELETE FROM ipn_user_gate_1", "DELETE FROM ipn_contract_status_1",
			"DELETE FROM ipn_contract_status_log_1", "DELETE FROM ipn_gate_vlan_1", "DELETE FROM ipn_gate_contract_port_1", "DELETE FROM ipn_iface_1",
			"DELETE FROM ip_resource_range_1", "DELETE FROM run_task", "DELETE FROM ipn_gate_1", "DELETE FROM ipn_gate_type_1",
			"DELETE FROM contract WHERE id IN (903, 904)", "INSERT INTO contract (id, title, date1) VALUES (903, 'Д-903', '2024-01-01'), (904, 'Д-904', '2024-01-01')" );
	}

	/**
	 * params must alternate name, value; an odd count makes params[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static String fire( String event, String... params )
		throws Exception
	{
		Map<String, String> map = new HashMap<String, String>();
		for( int i = 0; i < params.length; i += 2 )
		{
			map.put( params[i], params[i + 1] );
		}
		return server.fireEvent( event, map );
	}

	private static String count( String table, String where )
		throws Exception
	{
		// where is pasted into the SQL as written, and the count comes back as text, e.g. "0", to
		// compare with string literals.
		return value( "SELECT count(*) FROM " + table + " WHERE " + where );
	}

	@Test
	public void started()
		throws Exception
	{
		GetErrorLogModulesEvent event = new GetErrorLogModulesEvent();
		EventProcessor.getInstance().publish( event );
		// The published event is filled in by listeners, and ipn being first shows the module
		// answered it after the server started.
		assertEquals( "ipn", event.getModulesList().get( 0 ).getName() );
	}

	@Test
	public void contractDelete()
		throws Exception
	{
		// Contract 903 gets a row in every per-contract table, plus a source row tied to range 601
		// by aid. Contract 904 keeps one gate row as a control.
		sql( "INSERT INTO ipn_user_range_1 (id, cid, addr1, addr2, date1) VALUES (601, 903, 1, 2, '2024-01-01')", "INSERT INTO ipn_user_source_1 VALUES (601, 71, 1)",
			"INSERT INTO ipn_user_gate_1 (cid, fwid, rule_txt) VALUES (903, 1, '')", "INSERT INTO ipn_contract_status_1 VALUES (903, 1)",
			"INSERT INTO ipn_contract_status_log_1 (dt, cid, action) VALUES (NOW(), 903, 1)", "INSERT INTO ipn_gate_vlan_1 (vid, gid, cid) VALUES (5, 1, 903)",
			"INSERT INTO ipn_gate_contract_port_1 VALUES (903, 1, 3)", "INSERT INTO ipn_user_gate_1 (cid, fwid, rule_txt) VALUES (904, 1, '')" );
		assertEquals( "ok", fire( "ContractDelete", "cid", "903" ) );
		for( String table : new String[] { "ipn_user_range_1", "ipn_user_gate_1", "ipn_contract_status_1", "ipn_contract_status_log_1", "ipn_gate_vlan_1", "ipn_gate_contract_port_1" } )
		{
			// The table name is the assertion message, so a failure names the table that kept
			// rows.
			assertEquals( table, "0", count( table, "cid=903" ) );
		}
		// Source rows hang off the range id, not the contract, so they must go with range 601.
		assertEquals( "0", count( "ipn_user_source_1", "aid=601" ) );
		assertEquals( "1", count( "ipn_user_gate_1", "cid=904" ) );
	}

	@Test
	public void contractClose()
		throws Exception
	{
		// Range 601 is open-ended and range 602 ends on 2024-12-31; only 602 limits the allowed
		// close date.
		sql( "INSERT INTO ipn_user_range_1 (id, cid, addr1, addr2, date1, date2) VALUES (601, 903, 1, 2, '2024-01-01', NULL), (602, 903, 5, 6, '2024-01-01', '2024-12-31')" );
		// a range that ends after the close date refuses the close
		assertTrue( fire( "ContractClose", "cid", "903", "date", "30.06.2024" ).startsWith( "Невозможно закрытие" ) );
		// A refused close must leave range 601 untouched.
		assertNull( value( "SELECT date2 FROM ipn_user_range_1 WHERE id=601" ) );

		// 31.12.2024 is not before range 602's end, so the close succeeds and the open range 601
		// gets that date as its end.
		assertEquals( "ok", fire( "ContractClose", "cid", "903", "date", "31.12.2024" ) );
		assertEquals( "2024-12-31", value( "SELECT date2 FROM ipn_user_range_1 WHERE id=601" ) );
	}

	@Test
	public void contractWrap()
		throws Exception
	{
		// The range spans four addresses, 167772160 to 167772163, from January to August with
		// object 7. The gate row has fwid 11 and the port row has port 4.
		sql( "INSERT INTO ipn_user_range_1 (id, cid, object_id, addr1, addr2, date1, date2) VALUES (601, 903, 7, 167772160, 167772163, '2024-01-01', '2024-08-31')",
			"INSERT INTO ipn_user_gate_1 (cid, fwid, rule_txt, rtid) VALUES (903, 11, 'r', 2)", "INSERT INTO ipn_gate_contract_port_1 VALUES (903, 11, 4)" );
		// objects "7:8" maps object 7 on the old contract to object 8 on the new one.
		assertEquals( "ok", fire( "ContractWrap", "cid", "903", "to_cid", "904", "date_close", "31.05.2024", "date_open", "01.06.2024", "objects", "7:8" ) );
		// The old range is cut at date_close and the new one starts at date_open, the next day.
		assertEquals( "2024-05-31", value( "SELECT date2 FROM ipn_user_range_1 WHERE id=601" ) );
		assertEquals( "8", value( "SELECT object_id FROM ipn_user_range_1 WHERE cid=904 AND date1='2024-06-01'" ) );
		// The gate rule text and the port are copied to contract 904 unchanged.
		assertEquals( "1", count( "ipn_user_gate_1", "cid=904 AND fwid=11 AND rule_txt='r'" ) );
		assertEquals( "1", count( "ipn_gate_contract_port_1", "cid=904 AND port=4" ) );
		// both recalculations for each month of the range as it was, January to August
		assertEquals( "16", count( "run_task", "status=0" ) );

		// a range without a start date refuses the wrap
		sql( "INSERT INTO ipn_user_range_1 (cid, addr1, addr2) VALUES (903, 1, 1)" );
		assertTrue( fire( "ContractWrap", "cid", "903", "to_cid", "904", "date_close", "31.05.2024", "date_open", "01.06.2024" ).startsWith( "Невозможно переоформление" ) );
	}

	@Test
	public void objectMoveAndEntities()
		throws Exception
	{
		sql( "INSERT INTO ipn_user_range_1 (id, cid, object_id, addr1, addr2, date1, comment) VALUES (601, 903, 7, 167772160, 167772163, '2024-01-01', 'дом')" );
		// While a range refers to object 7, the entity list starts with an address header followed
		// by a tab.
		assertTrue( fire( "ObjectEntities", "object_id", "7" ).startsWith( "Адреса\t" ) );
		assertEquals( "ok", fire( "ObjectMove", "cid", "903", "object_id", "7" ) );
		// Moving the object clears object_id to 0 rather than deleting the range.
		assertEquals( "0", value( "SELECT object_id FROM ipn_user_range_1 WHERE id=601" ) );
		// With no range left on object 7 the entity list is the empty string.
		assertEquals( "", fire( "ObjectEntities", "object_id", "7" ) );
	}

	@Test
	public void contractCreateFromPattern()
		throws Exception
	{
		// Resource range 21 of category 3 holds 16 addresses, 167772160 to 167772175. Interface 1
		// of source 71 is the one the pattern's source_id "71_1" names.
		sql( "INSERT INTO ipn_iface_1 (source_id, number, title, zone_id) VALUES (71, 1, 'eth1', 5)",
			"INSERT INTO ip_resource_range_1 (id, category_id, ip1, ip2, date1) VALUES (21, 3, 167772160, 167772175, '2024-01-01')" );
		File pattern = File.createTempFile( "pattern", ".xml" );
		// The pattern asks for a /30 block from category 3 on all ports of source 71, interface 1.
		Files.write( pattern.toPath(), ( "<data><modules><ipn mid=\"1\"><addressrange>"
			+ "<addAddressRange do=\"1\" mask=\"30\" category_id=\"3\" port1=\"0\" port2=\"65535\" source_id=\"71_1\"/>"
			+ "</addressrange></ipn></modules></data>" ).getBytes( "UTF-8" ) );
		assertEquals( "ok", fire( "ContractCreate", "cid", "903", "date", "01.07.2024", "pattern", pattern.getPath() ) );
		// The first contract's range starts at 167772161, one above the resource range's first
		// address.
		assertEquals( "167772161", value( "SELECT addr1 FROM ipn_user_range_1 WHERE cid=903 AND resource_id=21" ) );
		assertEquals( "1", count( "ipn_user_source_1", "source_id=71 AND iface=1" ) );

		// the next contract gets the next free subnet
		assertEquals( "ok", fire( "ContractCreate", "cid", "904", "date", "01.07.2024", "pattern", pattern.getPath() ) );
		// The next contract starts at 167772165, four higher, which is one above the next /30
		// block at 167772164.
		assertEquals( "167772165", value( "SELECT addr1 FROM ipn_user_range_1 WHERE cid=904" ) );
		pattern.delete();

		// an IP resource range in use may not be deleted
		String id = value( "SELECT id FROM ipn_user_range_1 WHERE cid=903" );
		assertTrue( fire( "IpResourceDelete", "range_id", id ).startsWith( "Удаление запрещено" ) );
		// An id with no range behind it is not refused and deletes nothing in use.
		assertEquals( "ok", fire( "IpResourceDelete", "range_id", "99999" ) );
	}

	@Test
	public void lockStatusAndExport()
		throws Exception
	{
		// The gate type uses EmptyGateWorker so locking can run with no device behind gate 11; the
		// contract starts with status 0.
		sql( "INSERT INTO ipn_gate_type_1 (id, title, config) VALUES (1, 't', 'gate_manager.class=seltevo.billing.server.ipn.EmptyGateWorker')",
			"INSERT INTO ipn_gate_1 (id, type, host, port) VALUES (11, 1, 'h', 1)", "INSERT INTO ipn_user_gate_1 (cid, fwid, rule_txt) VALUES (903, 11, '')",
			"INSERT INTO ipn_contract_status_1 VALUES (903, 0)", "INSERT INTO ipn_user_range_1 (id, cid, addr1, addr2, date1) VALUES (601, 903, 1, 2, '2024-01-01')" );
		// The Status reply is taken before locking so it can be compared with the reply to Lock.
		String open = fire( "Status", "cid", "903" );
		String locked = fire( "Lock", "cid", "903" );
		assertEquals( "2", value( "SELECT status FROM ipn_contract_status_1 WHERE cid=903" ) );
		assertTrue( !open.equals( locked ) );
		fire( "Unlock", "cid", "903" );
		// Unlock leaves status 1, not the starting 0.
		assertEquals( "1", value( "SELECT status FROM ipn_contract_status_1 WHERE cid=903" ) );

		String export = fire( "Export", "cid", "903" );
		assertTrue( export, export.contains( "ipn_user_range_1" ) && export.contains( "ipn_contract_status_log_1" ) );
		// current=1 leaves the status log out of the export while the full export includes it.
		assertTrue( !fire( "Export", "cid", "903", "current", "1" ).contains( "ipn_contract_status_log_1" ) );
	}
}
