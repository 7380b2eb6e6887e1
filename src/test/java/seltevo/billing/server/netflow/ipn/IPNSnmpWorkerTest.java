/*
 * Checks that IPNSnmpWorker turns interface octet counters read over SNMP into hourly log records.
 * The test registers a source of type 5 that points at a local SnmpDevice, plus three interface
 * rows. It writes counter values to the device with SNMP SET and runs the worker once per value
 * pair. It then flushes the logger and reads the source's hourly log back as "in>out octets"
 * strings. The finally block deletes the database rows whatever the outcome.
 */
package seltevo.billing.server.netflow.ipn;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

import seltevo.billing.devices.SnmpDevice;
import uk.co.westhawk.snmp.pdu.BlockPdu;
import uk.co.westhawk.snmp.stack.AsnUnsInteger;
import uk.co.westhawk.snmp.stack.SnmpConstants;
import uk.co.westhawk.snmp.stack.SnmpContext;

import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogEntry;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogger;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Idable;

public class IPNSnmpWorkerTest
{
    /**
     * Writes ifInOctets and ifOutOctets of interface index 7 (IF-MIB columns 10 and 16) in one SET
     * request; getResponseVariables waits for the reply, so the values are in place before the
     * worker's next poll.
     */
    private static void setCounters(SnmpContext context, long in, long out) throws Exception
    {
        BlockPdu pdu = new BlockPdu(context);
        pdu.setPduType(BlockPdu.SET);
        pdu.addOid("1.3.6.1.2.1.2.2.1.10.7", new AsnUnsInteger(in, SnmpConstants.COUNTER));
        pdu.addOid("1.3.6.1.2.1.2.2.1.16.7", new AsnUnsInteger(out, SnmpConstants.COUNTER));
        pdu.getResponseVariables();
    }

    @Test
    public void countersBecomeLoggedOctets() throws Exception
    {
        SnmpDevice device = new SnmpDevice(0);
        // The context and the source row's snmp.port both use device.getPort(), so the test and
        // the worker talk to the same device.
        SnmpContext context = new SnmpContext("127.0.0.1", device.getPort());
        File dir = Files.createTempDirectory("snmp").toFile();
        Setup db = new Setup("ipn_test");
        final NetFlowSetup setup = new NetFlowSetup(CollectorTest.writeSettings(dir, db, "collector.mid=1\nlog.dir=" + dir)
            .getPath().replaceAll("\\.properties$", ""));
        Connection con = setup.getDBConnectionFromPool();
        Statement st = con.createStatement();
        st.executeUpdate("INSERT INTO source (mid, source_type, title, host, config) VALUES (1, 5, 'snmp', '127.0.0.1', 'snmp.port="
            + device.getPort() + "')");
        int sourceId = ServerUtils.lastInsertId(con);
        // Only index 7 gets values from setCounters, and the expected result has records for 7
        // alone, so rows -1 and 0 must add nothing to the log.
        st.executeUpdate("INSERT INTO ipn_iface_1 (source_id, number, title) VALUES (" + sourceId + ", 7, 'uplink'), (" + sourceId + ", -1, 'none'), (" + sourceId + ", 0, 'not on the agent')");
        try
        {
            // Entries are created under log.dir with type "snmp" and the idable's id; the
            // read-back below opens the log by sourceId, so that id has to be the source's.
            IPHourlyDataLogger dataLogger = new IPHourlyDataLogger(setup, new java.util.concurrent.ScheduledThreadPoolExecutor(1))
            {
                @Override
                protected IPHourlyDataLogEntry newEntry(ParameterMap setup, Idable idable, Calendar hour) throws IOException
                {
                    return new IPHourlyDataLogEntry(setup, "log.dir", idable.getId(), null, "snmp", hour, null);
                }
            };
            IPNSnmpWorker worker = new IPNSnmpWorker(setup, new SourceSelector("snmp", setup, String.valueOf(sourceId), 5), dataLogger);
            // The first run only takes the starting values: the expected list holds just the two
            // deltas of the second run, the output one being 2600 - 2000 = 600.
            setCounters(context, 4294967000L, 2000);
            worker.run();
            setCounters(context, 704, 2600);
            worker.run();
            // get() blocks until the logger's scheduled write has finished; reading the files
            // before that could miss the records.
            dataLogger.flush(null).get();

            // the input counter went over 2^32: 296 + 704 octets
            List<String> records = new ArrayList<String>();
            IPHourlyDataLog log = new IPHourlyDataLog(setup, sourceId, new GregorianCalendar());
            FlowReader reader;
            // Readers are taken until nextReader gives null, and chunks until readChunk gives
            // null; only indices below chunk.size are read from each chunk's array.
            while ((reader = log.nextReader(null, false)) != null)
            {
                FlowArray<? extends Data> chunk;
                while ((chunk = reader.readChunk()) != null)
                    for (int i = 0; i < chunk.size; i++)
                        records.add(chunk.array[i].getInputInterface() + ">" + chunk.array[i].getOutputInterface() + " " + chunk.array[i].getOctets());
            }
            // Input octets appear with input interface 7 and output 0, output octets the other way
            // round.
            assertEquals("[7>0 1000, 0>7 600]", records.toString());
        }
        finally
        {
            // Runs even when an assertion fails, so the rows don't stay in the shared ipn_test
            // database for later tests.
            st.executeUpdate("DELETE FROM ipn_iface_1 WHERE source_id=" + sourceId);
            st.executeUpdate("DELETE FROM source WHERE id=" + sourceId);
            con.close();
            context.destroy();
            device.close();
        }
    }
}
