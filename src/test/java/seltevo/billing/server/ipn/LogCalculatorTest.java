/*
 * Tests the IPN traffic charging task and the queued recalculations against rows that setUp seeds
 * before each test. The seed holds two contracts on module 1, services 1 to 3, a tariff tree whose
 * rule node carries set_id=5 and whose cost nodes price traffic, and a March 2024 traffic table.
 * The first test runs LogCalculator directly and checks the March charges and the rtid written to
 * ipn_user_gate_1. The second queues MaxRecalculator and IPNRecalculator through
 * RunTaskDataManager and runs them with a local GreenMail SMTP server. It then checks the charges,
 * both completion mails and the run_task statuses; account() turns the March charges into one
 * comparable string.
 */
package seltevo.billing.server.ipn;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import seltevo.billing.server.task.bean.RunTaskDataManager;

public class LogCalculatorTest extends DBTestBase
{
    private Statement st;

    @Before
    public void setUp() throws Exception
    {
        st = con.createStatement();
        clean("contract_module", "service", "module_config", "tariff_plan", "module_tariff_tree", "mtree_node",
            "contract_tariff", "contract_account", "ipn_user_gate_1", "run_task", "periodic_error_log");
        st.executeUpdate("DELETE FROM contract WHERE id IN (1, 2)");
        st.executeUpdate("INSERT INTO contract (id, title) VALUES (1, 'Д-1'), (2, 'Д-2')");
        st.executeUpdate("INSERT INTO contract_module (cid, mid) VALUES (1, 1), (2, 1)");
        st.executeUpdate("INSERT INTO service (id, mid, title) VALUES (1, 1, 'out'), (2, 1, 'in'), (3, 1, 'max')");
        // max.traffic.sids=1,2 and max.traffic.sid=3 are what let the max recalculation charge the
        // larger of services 1 and 2 under service 3, which the second test checks as 1:3=20.
        st.executeUpdate("INSERT INTO module_config (mid, config) VALUES (1, 'max.traffic.sid=3\nmax.traffic.sids=1,2')");
        // rule node first: it never accepts "calculate", the cost nodes then price services 1, 2 and 3
        st.executeUpdate("INSERT INTO module_tariff_tree (id, tpid, mid) VALUES (1, 1, 1)");
        // Worked prices: service 1 costs 2 per 1000 units, so 2000 units give 4. Services 2 and 3
        // cost 1 per 100 units, so 500 units give 5.
        st.executeUpdate("INSERT INTO mtree_node (mtree_id, pos, type, data) VALUES (1, 1, 'rule', 'set_id=5'), " +
            "(1, 2, 'cost', 'sid=1\ncost=2\ndivisor=1000'), (1, 3, 'cost', 'sid=2,3\ncost=1\ndivisor=100')");
        // Contract 2 has a NULL tariff start date and is still charged (2:2=5), so a missing date1
        // must not drop the contract.
        st.executeUpdate("INSERT INTO contract_tariff (cid, tpid, date1) VALUES (1, 1, '2024-01-01'), (2, 1, NULL)");
        // rtid starts at 0 so that reading 5 afterwards proves the calculator wrote the rule type.
        st.executeUpdate("INSERT INTO ipn_user_gate_1 (cid, fwid, rtid) VALUES (1, 1, 0), (2, 1, 0)");
        // The table name carries mid 1 and month 202403, and it is dropped and recreated so it
        // holds exactly the three rows below.
        st.executeUpdate("DROP TABLE IF EXISTS ipn_contract_data_1_202403");
        st.executeUpdate("CREATE TABLE ipn_contract_data_1_202403 (dt date, hh int, source_id int, cid int, aid int, sid int, amount bigint)");
        // Contract 1 has 1300 + 700 = 2000 units of service 1 over hours 10 and 11, and both hours
        // must be summed. Contract 2 has 500 units of service 2.
        st.executeUpdate("INSERT INTO ipn_contract_data_1_202403 VALUES ('2024-03-05', 10, 7, 1, 1, 1, 1300), " +
            "('2024-03-05', 11, 7, 1, 1, 1, 700), ('2024-03-05', 10, 7, 2, 2, 2, 500)");
    }

    private String account() throws Exception
    {
        StringBuilder sb = new StringBuilder();
        // Ordering by cid then sid makes the string deterministic, and stripTrailingZeros plus
        // toPlainString renders 20.00 as "20" rather than "2E+1".
        ResultSet rs = st.executeQuery("SELECT cid, sid, summa FROM contract_account WHERE yy=2024 AND mm=3 ORDER BY cid, sid");
        while (rs.next())
            sb.append(rs.getInt(1)).append(':').append(rs.getInt(2)).append('=').append(rs.getBigDecimal(3).stripTrailingZeros().toPlainString()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void chargesTrafficAndSetsRules() throws Exception
    {
        // These earlier March rows check that a recalculated service is overwritten (99 becomes 4)
        // while a service the run does not price keeps its sum.
        st.executeUpdate("INSERT INTO contract_account (yy, mm, cid, sid, summa) VALUES (2024, 3, 1, 1, 99), (2024, 3, 1, 3, 7)");
        LogCalculator calculator = new LogCalculator();
        // The clock is put inside March 2024, the month of the seeded traffic table and of the
        // rows account() reads.
        calculator.setExecutingTime(new GregorianCalendar(2024, Calendar.MARCH, 20));
        // set.rules=1 is what leads to the rtid assertions below; without it those columns would
        // be expected to stay 0.
        calculator.initTask(setup, 0, "mid=1\nset.rules=1");
        calculator.startTask();

        // 2000 * 2 / 1000 and 500 * 1 / 100 replace the month's charges of services 1, 2; service 3 is left
        assertEquals("1:1=4 1:3=7 2:2=5", account());
        // Both contracts use tariff 1, so each should carry the rule node's set_id 5.
        ResultSet rs = st.executeQuery("SELECT cid, rtid FROM ipn_user_gate_1 ORDER BY cid");
        assertTrue(rs.next());
        assertEquals(5, rs.getInt(2));
        assertTrue(rs.next());
        assertEquals(5, rs.getInt(2));
    }

    @Test
    public void queuedRecalculationsRunAndMail() throws Exception
    {
        setup.set("mail.smtp.host", "127.0.0.1");
        setup.set("mail.smtp.port", "3025");
        // GreenMail listens on the same host and port that the setup keys above point mail at.
        GreenMail greenMail = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
        greenMail.start();
        try
        {
            Calendar month = new GregorianCalendar(2024, Calendar.MARCH, 1);
            RunTaskDataManager manager = new RunTaskDataManager(con);
            // Both tasks get the March 2024 month, the same mail address and the list "1,2". They
            // are queued in this order, and the mail assertions depend on that order.
            manager.addTask(new MaxRecalculator(1, month, "admin@localhost", "1,2"));
            manager.addTask(new IPNRecalculator(1, month, "admin@localhost", "1,2", "тест"));
            manager.runTasks(setup);

            // max of services 1, 2 priced as service 3: 2000 * 1 / 100 and 500 * 1 / 100
            assertEquals("1:1=4 1:3=20 2:2=5 2:3=5", account());
            MimeMessage[] mails = greenMail.getReceivedMessages();
            assertEquals(2, mails.length);
            assertEquals("Обсчет максимальных трафиков IPN завершен", mails[0].getSubject());
            assertEquals("Обсчет IPN завершен", mails[1].getSubject());
            // Status 2 on both run_task rows shows each queued task was taken through to its end.
            ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM run_task WHERE status=2");
            rs.next();
            assertEquals(2, rs.getInt(1));
        }
        finally
        {
            // Stopping in finally frees port 3025 even when an assertion fails, so later tests can
            // bind it again.
            greenMail.stop();
        }
    }
}
