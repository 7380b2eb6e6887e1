/*
 * Writes one hour of flows for source 7 into an hourly log, runs the module's processing over it,
 * and checks the contract traffic table, the error log and the source data mark. The ranges, the
 * source links and the two services are set up directly in SQL, and the month tables for that hour
 * are dropped first. Processing runs twice for the same hour, and the checks show the totals are
 * not doubled and the error is logged once.
 */
package seltevo.billing.server.ipn;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.junit.Test;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogEntry;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.load.bean.SourceManager;
import seltevo.billing.server.netflow.ipn.NetFlowSetup;
import seltevo.billing.server.netflow.ipn.TaskGenerator;
import seltevo.billing.server.netflow.packet.Flow;

public class DataProcessTest
{
    /**
     * Builds a flow stamped one minute into the given hour, so it falls inside that hour's log;
     * only the time, the addresses and the octets are set.
     */
    private static Flow flow(Calendar hour, long src, long dst, long octets)
    {
        Flow f = new Flow();
        f.milliseconds = hour.getTimeInMillis() + 60000;
        f.srcAddress = src;
        f.dstAddress = dst;
        f.octets = octets;
        return f;
    }

    @Test
    public void hourLogBecomesContractTraffic() throws Exception
    {
        NetFlowSetup setup = new NetFlowSetup("ipn_test");
        // log.dir points at a new temporary directory so the hourly log starts empty, and the
        // setup is then made the current one through Setup.setSetup.
        setup.set("log.dir", Files.createTempDirectory("ipnlog").toString());
        Setup.setSetup(setup);
        try (Connection con = setup.getDBConnectionFromPool(); Statement st = con.createStatement())
        {
            for (String t : new String[] { "source", "ipn_user_range_1", "ipn_user_source_1", "ipn_service_1", "process_error_log" })
                st.executeUpdate("DELETE FROM " + t);
            // The month tables of contract data and source data are dropped so that no rows from
            // an earlier run remain.
            st.executeUpdate("DROP TABLE IF EXISTS ipn_contract_data_1_202403, source_data_202403");
            st.executeUpdate("INSERT INTO source (id, mid, source_type, title, config) VALUES (7, 1, 3, 'r1', '')");
            // 10.0.0.0/24 -> contract 1, 10.0.1.0/24 -> contract 2
            st.executeUpdate("INSERT INTO ipn_user_range_1 (id, cid, addr1, addr2) VALUES (1, 1, 167772160, 167772415), (2, 2, 167772416, 167772671)");
            st.executeUpdate("INSERT INTO ipn_user_source_1 (aid, source_id) VALUES (1, 7), (2, 7)");
            // outgoing -> service 1, incoming from 1.0.0.0/8 only -> service 2
            st.executeUpdate("INSERT INTO ipn_service_1 (pos, direct, addr1, addr2, sid) VALUES (1, 1, 0, 0, 1), (2, 2, 16777216, 33554431, 2)");

            Calendar hour = new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 0);
            // The entry is source 7's log for the hour under log.dir; the flows added to it are
            // written out by flush.
            IPHourlyDataLogEntry entry = new IPHourlyDataLogEntry(setup, "log.dir", 7, "", "netflow", hour, Collections.emptyMap());
            entry.add(flow(hour, 167772165L, 16909060L, 1000)); // 10.0.0.5 -> 1.2.3.4
            entry.add(flow(hour, 167772165L, 16909060L, 300));
            entry.add(flow(hour, 16909060L, 167772423L, 500)); // 1.2.3.4 -> 10.0.1.7
            entry.add(flow(hour, 134744072L, 167772423L, 2000)); // 8.8.8.8 -> 10.0.1.7: no service
            entry.add(flow(hour, 134744072L, 16909060L, 9000)); // no contract
            entry.flush();
            // A processing task is generated for source 7 and this hour before DataProcess runs.
            new TaskGenerator(setup, Collections.emptyList(), null, false).addTaskProcessAndSourceData(hour, 7);

            // twice: a rerun of the hour replaces its rows and errors
            for (int i = 0; i < 2; i++)
                new DataProcess().proccess(con, setup, new IPHourlyDataLog(setup, 7, hour), new SourceManager(con).getSource(7), hour);

            // Rows are read for the day, hour 10 and source 7, ordered by contract; the flow with
            // no contract on either side adds no row.
            ResultSet rs = st.executeQuery("SELECT cid, aid, sid, amount FROM ipn_contract_data_1_202403 WHERE dt='2024-03-05' AND hh=10 AND source_id=7 ORDER BY cid");
            assertTrue(rs.next());
            // Contract 1 gets only its two outgoing flows, 1000 + 300 = 1300, under range 1 and
            // service 1.
            assertEquals("1 1 1 1300", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getLong(4));
            assertTrue(rs.next());
            assertEquals("2 2 2 500", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getLong(4));
            assertFalse(rs.next());

            rs = st.executeQuery("SELECT text FROM process_error_log WHERE mid=1 AND source_id=7 AND dt='2024-03-05 10:00:00'");
            assertTrue(rs.next());
            assertTrue(rs.getString(1), rs.getString(1).contains("Входящий пакет") && rs.getString(1).contains("8.8.8.8"));
            assertFalse(rs.next());

            rs = st.executeQuery("SELECT process FROM source_data_202403 WHERE source_id=7");
            assertTrue(rs.next());
            // After the run, source 7's entry in the month's source data must show process 1.
            assertEquals(1, rs.getInt(1));
        }
    }
}
