/*
 * Drives the IPN web cabinet of contract 905 through the ServerFixture web helper and checks the
 * HTML of the statistics, gate status, gate rule and traffic dispatch pages. The final test runs
 * the server's dispatch against a local GreenMail SMTP server to see the traffic mail go out.
 * Before each test the ipn_*_1 tables these pages read are emptied and the contract, service 81
 * and two address ranges are inserted, so every test starts from the same rows. Rows a test adds
 * outside those tables (detail tasks, the monthly traffic table, module_config) are removed by
 * that test itself.
 */
package seltevo.billing.server.ipn.action.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.server.ipn.ServerFixture.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The contract's web cabinet pages (HTML through the module's ipn.xsl) and the traffic dispatch mail.
 * Contract 905.
 */
public class WebCabinetTest
{
	@Before
	public void clean()
		throws Exception
	{
		startWith( "DELETE FROM ipn_user_range_1", "DELETE FROM ipn_user_gate_1", "DELETE FROM ipn_contract_status_1", "DELETE FROM ipn_contract_status_log_1",
			"DELETE FROM ipn_gate_1", "DELETE FROM ipn_gate_type_1", "DELETE FROM ipn_rule_type_1", "DELETE FROM ipn_gate_rule_1", "DELETE FROM user_dispatch",
			"DELETE FROM service WHERE mid=1", "DELETE FROM contract WHERE id=905", "INSERT INTO contract (id, title, date1) VALUES (905, 'Д-905', '2024-01-01')",
			"INSERT INTO service (id, mid, title) VALUES (81, 1, 'Интернет')",
			"INSERT INTO ipn_user_range_1 (id, cid, addr1, addr2, date1) VALUES (701, 905, 167772161, 167772161, '2024-01-01'), (702, 905, 167772162, 167772162, '2024-02-01')" );
	}

	/**
	 * Shortcut to XMLUtils.selectElement, used to read an attribute from the XML answer of the
	 * desktop editor action.
	 */
	private static Element select( Element root, String xpath )
	{
		return ru.seltevo.common.XMLUtils.selectElement( root, xpath );
	}

	@Test
	public void statisticsPage()
		throws Exception
	{
		String menu = web( 905 );
		// With no gate rows yet the menu must link statistics and gate rules but not gate control;
		// gatePages checks that the link appears once a gate with customer control exists.
		assertTrue( menu, menu.contains( "action=ShowStat" ) && menu.contains( "action=GateRuleControl" ) && !menu.contains( "action=GateControl" ) );

		String page = web( 905, "action", "ShowStat" );
		// each address keeps its own period
		assertTrue( page, page.contains( "10.0.0.1 (01.01.2024 - )" ) && page.contains( "10.0.0.2 (01.02.2024 - )" ) );
		assertTrue( page.contains( "Интернет" ) );

		// Asks for a detail task on address 701 for 2 February 2024 at hour 3; the page only
		// confirms the task was created.
		String detail = web( 905, "action", "ShowStat", "createDetail", "1", "address_id", "701", "day", "2", "month", "2", "year", "2024", "hour", "3", "mail", "a@b.ru" );
		assertTrue( detail.contains( "Задание на детализацию создано" ) );
		// The task row is not cleared by the @Before step, so it is removed here.
		sql( "DELETE FROM detail_create_task_1" );
	}

	@Test
	public void gatePages()
		throws Exception
	{
		// Gate 11 of type 1 has customer.control=1, type 1 allows rule types 31 and 32, the
		// contract starts on rule type 31 and contract status 0.
		sql( "INSERT INTO ipn_gate_type_1 (id, title, config) VALUES (1, 't', 'gate_manager.class=seltevo.billing.server.ipn.EmptyGateWorker')",
			"INSERT INTO ipn_gate_1 (id, type, host, port, comment, config) VALUES (11, 1, 'h', 1, '', 'customer.control=1')",
			"INSERT INTO ipn_rule_type_1 (id, title) VALUES (31, 'Полный'), (32, 'Ночной')", "INSERT INTO ipn_gate_rule_1 VALUES (1, 31), (1, 32)",
			"INSERT INTO ipn_user_gate_1 (cid, fwid, rule_txt, rtid) VALUES (905, 11, '', 31)", "INSERT INTO ipn_contract_status_1 VALUES (905, 0)" );
		assertTrue( web( 905 ).contains( "action=GateControl" ) );

		assertTrue( web( 905, "action", "GateControl" ).contains( "открыт" ) );
		// Passing status=1 closes the contract's gates, which the page shows and
		// ipn_contract_status_1 stores.
		String closed = web( 905, "action", "GateControl", "status", "1" );
		assertTrue( closed, closed.contains( "закрыт" ) );
		assertEquals( "1", value( "SELECT status FROM ipn_contract_status_1 WHERE cid=905" ) );

		String rules = web( 905, "action", "GateRuleControl" );
		assertTrue( rules, rules.contains( "name=\"gate_11\"" ) && rules.contains( "Ночной" ) );
		// Saving gate_11=32 switches the contract to the night rule type, which type 1 allows.
		web( 905, "action", "GateRuleControl", "save", "1", "gate_11", "32" );
		assertEquals( "32", value( "SELECT rtid FROM ipn_user_gate_1 WHERE cid=905" ) );
		// Rule type 99 is not linked to gate type 1, so saving it is refused with an error
		// message.
		assertTrue( web( 905, "action", "GateRuleControl", "save", "1", "gate_11", "99" ).contains( "Недопустимый тип правила" ) );
	}

	@Test
	public void trafficDispatch()
		throws Exception
	{
		// the subscription made in the cabinet
		assertTrue( web( 905, "action", "DispatchTrafficIpn", "id", "new", "type", "1", "command", "save", "title", "Трафик", "mails", "" ).contains( "Укажите адреса" ) );
		// An empty mails value was rejected just above, so this second save with an address is the
		// one that creates the user_dispatch row read next.
		web( 905, "action", "DispatchTrafficIpn", "id", "new", "type", "1", "command", "save", "title", "Трафик", "mails", "user@localhost", "dw", "1-7" );
		String id = value( "SELECT id FROM user_dispatch WHERE cid=905" );
		assertTrue( web( 905, "action", "DispatchTrafficIpn", "id", id, "type", "1" ).contains( "value=\"user@localhost\"" ) );
		// the desktop editor of the same subscription
		ok( "action", "ContactDispatchTrafficIPNEditorUpdate", "cid", "905", "id", id, "type", "1", "title", "Трафик", "mails", "user@localhost", "dw", "1-5" );
		assertEquals( "1-5", select( ok( "action", "ContactDispatchTrafficIPNEditor", "cid", "905", "id", id ), "dispatch" ).getAttribute( "dw" ) );
		ok( "action", "ContactDispatchTrafficIPNEditorUpdate", "cid", "905", "id", id, "type", "1", "title", "Трафик", "mails", "user@localhost", "dw", "1-7" );

		Calendar yesterday = new GregorianCalendar();
		yesterday.add( Calendar.DAY_OF_MONTH, -1 );
		// The traffic table is named after the month of yesterday, so on the first day of a month
		// it is the previous month's table.
		String month = new SimpleDateFormat( "yyyyMM" ).format( yesterday.getTime() );
		// One traffic row of 123456 for address 701 and service 81, dated yesterday; the mail body
		// must show this amount.
		sql( "DROP TABLE IF EXISTS ipn_contract_data_1_" + month,
			"CREATE TABLE ipn_contract_data_1_" + month + " (dt date, hh int, source_id int, cid int, aid int, sid int, amount bigint)",
			"INSERT INTO ipn_contract_data_1_" + month + " VALUES ('" + new SimpleDateFormat( "yyyy-MM-dd" ).format( yesterday.getTime() ) + "', 1, 71, 905, 701, 81, 123456)",
			"UPDATE module_config SET config='ipn.xslt=ipn.xsl' WHERE mid=1" );

		// Port 0 lets the OS choose a free port, read after start through getSmtp().getPort().
		GreenMail mail = new GreenMail( new ServerSetup( 0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP ) );
		mail.start();
		try
		{
			setup.put( "mail.smtp.host", "127.0.0.1" );
			setup.put( "mail.smtp.port", String.valueOf( mail.getSmtp().getPort() ) );
			// The mail is rendered with ipn.xsl, which the module_config update above names, from
			// the server's xsl directory.
			setup.put( "server.xslt", base + "bgbilling/xsl/" );
			server.dispatch( new GregorianCalendar() );
			MimeMessage[] messages = mail.getReceivedMessages();
			assertEquals( 1, messages.length );
			assertEquals( "Трафик", messages[0].getSubject() );
			String body = GreenMailUtil.getBody( messages[0] );
			assertTrue( body, body.contains( "123456" ) );
		}
		finally
		{
			// Stopping the mail server and undoing the config and traffic table happen in finally,
			// so a failed assertion still leaves the database as the other tests expect.
			mail.stop();
			sql( "UPDATE module_config SET config='' WHERE mid=1", "DROP TABLE ipn_contract_data_1_" + month );
		}
	}
}
