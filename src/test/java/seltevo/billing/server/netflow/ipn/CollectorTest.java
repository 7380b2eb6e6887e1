/*
 * Starts an IPN traffic collector inside the JVM on free loopback ports with one database source
 * per listener: NetFlow v5, NetFlow v9, IPFIX and sFlow. UDP datagrams built byte by byte are sent
 * to it, and the tests read back, through its admin UDP port, the hour files that its save command
 * writes. Other tests check the isload command, the replay of load tasks by TaskGenerator, the
 * status and source list answers, and start-up exit codes of a separate JVM. Sources and their
 * rows are removed after the class.
 */
package seltevo.billing.server.netflow.ipn;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.netflow.packet.Flow;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogEntry;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * A collector started in this JVM on free loopback ports, one source per flow type, all exporting from 127.0.0.1.
 */
public class CollectorTest
{
    /**
     * Temporary working directory of the collector; its log subdirectory holds the hourly flow
     * logs.
     */
    private static File dir;
    private static int adminPort, v5Port, v9Port, ipfixPort, sflowPort;
    /**
     * Ids of the source rows made for each listener, used in settings, admin commands and cleanup.
     */
    private static int v5Source, v9Source, ipfixSource, sflowSource;
    private static NetFlowSetup setup;

    @BeforeClass
    public static void startCollector() throws Exception
    {
        dir = Files.createTempDirectory("collector").toFile();
        new File(dir, "log").mkdir();
        // Binding port 0 and closing the socket yields an OS-chosen port for each listener.
        adminPort = freePort();
        v5Port = freePort();
        v9Port = freePort();
        ipfixPort = freePort();
        sflowPort = freePort();

        Setup db = new Setup("ipn_test");
        Connection con = db.getDBConnectionFromPool();
        Statement st = con.createStatement();
        // Each source id is tied to its listener port in the settings below.
        v5Source = addSource(st, 3);
        v9Source = addSource(st, 30);
        ipfixSource = addSource(st, 31);
        sflowSource = addSource(st, 4);
        con.close();

        // The default netflow port serves the v5 source; the numbered capture ports add the
        // netflow9, ipfix and sflow listeners, each with its own source.
        String settings = "collector.mid=1\nlog.dir=" + new File(dir, "log") + "\nport.admin=" + adminPort
            + "\nload=1\ngenerate.task=false\nprocess.detail=false\nsources=" + v5Source + "\nport.netflow=" + v5Port
            + "\ncollector.capture.flow.port.1=" + v9Port + "\ncollector.capture.flow.port.1.type=netflow9\ncollector.capture.flow.port.1.sources=" + v9Source
            + "\ncollector.capture.flow.port.2=" + ipfixPort + "\ncollector.capture.flow.port.2.type=ipfix\ncollector.capture.flow.port.2.sources=" + ipfixSource
            + "\ncollector.capture.flow.port.3=" + sflowPort + "\ncollector.capture.flow.port.3.type=sflow\ncollector.capture.flow.port.3.sources=" + sflowSource;
        // NetFlowSetup takes the settings path without its .properties suffix.
        setup = new NetFlowSetup(writeSettings(dir, db, settings).getPath().replaceAll("\\.properties$", ""));
        Setup.setSetup(setup);
        // The constructor starts the listeners and admin port that every test below talks to.
        new Collector(setup);
    }

    @AfterClass
    public static void cleanDb() throws Exception
    {
        Connection con = new Setup("ipn_test").getDBConnectionFromPool();
        String ids = v5Source + "," + v9Source + "," + ipfixSource + "," + sflowSource;
        con.createStatement().executeUpdate("DELETE FROM task_proccess WHERE mid=1 AND param IN (" + ids + ")");
        con.createStatement().executeUpdate("DELETE FROM source WHERE id IN (" + ids + ")");
        // March 2024 is the month of loadTaskIsReplayed, and the current month is the one of the
        // live flow tests.
        for (String table : new String[] { "source_data_202403", "source_data_" + new SimpleDateFormat("yyyyMM").format(new Date()) })
            if (ServerUtils.tableExists(con, table))
                con.createStatement().executeUpdate("DELETE FROM " + table + " WHERE source_id IN (" + ids + ")");
        con.close();
    }

    private static int addSource(Statement st, int type) throws Exception
    {
        st.executeUpdate("INSERT INTO source (mid, source_type, title, host) VALUES (1, " + type + ", 'test', '127.0.0.1')");
        // The id of the source row just inserted.
        return ServerUtils.lastInsertId(st.getConnection());
    }

    private static int freePort() throws Exception
    {
        DatagramSocket socket = new DatagramSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** netflow_ipn-like settings file with the test database */
    static File writeSettings(File dir, Setup db, String settings) throws Exception
    {
        File file = new File(dir, "netflow_ipn.properties");
        FileWriter out = new FileWriter(file);
        out.write("db.url=" + db.get("db.url", null) + "\ndb.user=ipn\ndb.pass=ipn\n" + settings + "\n");
        out.close();
        return file;
    }

    /**
     * Sends one admin command to the admin port and returns the reply; ISO-8859-1 maps each byte
     * to one char, and receive waits at most 10 seconds.
     */
    private static String command(String command) throws Exception
    {
        DatagramSocket socket = new DatagramSocket();
        try
        {
            byte[] data = command.getBytes("ISO-8859-1");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), adminPort));
            socket.setSoTimeout(10000);
            DatagramPacket reply = new DatagramPacket(new byte[65536], 65536);
            socket.receive(reply);
            return new String(reply.getData(), 0, reply.getLength(), "ISO-8859-1");
        }
        finally
        {
            socket.close();
        }
    }

    private static void send(int port, ByteBuffer data) throws Exception
    {
        DatagramSocket socket = new DatagramSocket();
        // Only the bytes written so far, up to the buffer's position, are sent.
        socket.send(new DatagramPacket(data.array(), data.position(), InetAddress.getLoopbackAddress(), port));
        socket.close();
    }

    /** the hour's flows of the source as the admin command save writes them, once they hold expected */
    private static String save(int sourceId, long millis, String expected) throws Exception
    {
        File file = new File(dir, "save_" + sourceId + ".txt");
        String text = "";
        for (int i = 0; i < 50 && !text.contains(expected); i++)
        {
            assertEquals("OK flushing..", command("flush"));
            assertEquals("Saving started..", command("save " + sourceId + " " + new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date(millis)) + " " + file));
            Thread.sleep(200);
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        return text;
    }

    private static int ip(int a, int b, int c, int d)
    {
        // Packs four octets into an IPv4 address in network order, so ip(10, 0, 5, 1) is 10.0.5.1.
        return (a << 24) | (b << 16) | (c << 8) | d;
    }

    @Test
    public void netflow5FlowIsLoggedSavedAndMarkedLoaded() throws Exception
    {
        // now is cut to whole seconds, as the export time in the packet is in seconds.
        long now = System.currentTimeMillis() / 1000 * 1000;
        ByteBuffer b = ByteBuffer.allocate(24 + 48);
        // uptime 0 at export, the flow ended 10 s before it (as softflowd exports a pcap): the 32-bit uptime wraps
        b.putShort((short)5).putShort((short)1).putInt(0).putInt((int)(now / 1000) + 10).putInt(0).putInt(1).putInt(0);
        b.putInt(ip(10, 0, 5, 1)).putInt(ip(10, 0, 5, 2)).putInt(0).putShort((short)3).putShort((short)4);
        // First and last uptimes of -20000 and -10000 ms with an uptime of 0 put the flow end at
        // now+10 s - 10 s = now, the timestamp expected in the saved row.
        b.putInt(2).putInt(1000).putInt(-20000).putInt(-10000).putShort((short)1234).putShort((short)80);
        b.put((byte)0).put((byte)0).put((byte)6).put((byte)0).putInt(0).putInt(0);
        send(v5Port, b);

        String saved = save(v5Source, now, "10.0.5.1");
        assertTrue(saved, saved.startsWith("Timestamp\tFromIp\tFromPort\tToIp\tToPort\tBytes\tFromIface\tToIface\n"));
        // Saved columns are timestamp, addresses and ports, 1000 bytes and ifaces 3 and 4, taken
        // from the record.
        assertTrue(saved, saved.contains(now + "\t10.0.5.1\t1234\t10.0.5.2\t80\t1000\t3\t4\n"));

        // isload turns the logged hour into a processing task and its source_data row
        String hour = new SimpleDateFormat("yyyy-MM-dd-HH").format(new Date(now));
        // isload for the hour just logged must add one processing task and a source_data row of
        // non-zero size.
        assertEquals("OK log is marked, process started..", command("isload " + v5Source + " " + hour));
        Connection con = new Setup("ipn_test").getDBConnectionFromPool();
        try
        {
            String dt = new SimpleDateFormat("yyyy-MM-dd HH:00:00").format(new Date(now));
            ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM task_proccess WHERE mid=1 AND param=" + v5Source + " AND dt='" + dt + "'");
            rs.next();
            assertEquals(1, rs.getInt(1));
            rs = con.createStatement().executeQuery("SELECT size FROM source_data_" + new SimpleDateFormat("yyyyMM").format(new Date(now))
                + " WHERE source_id=" + v5Source + " AND dt='" + dt + "'");
            assertTrue(rs.next());
            assertTrue(rs.getLong(1) > 0);
        }
        finally
        {
            con.close();
        }
        // yesterday is not in yyyy-MM-dd-HH form, so the collector rejects it.
        assertEquals("Incorrect date!", command("isload " + v5Source + " yesterday"));
    }

    /** NetFlow v9 (version 9) or IPFIX (version 10): a template and one record with it */
    private static ByteBuffer templated(int version, long now, int src, int dst)
    {
        // 200 bytes is more than the header, template set and one data set need.
        ByteBuffer b = ByteBuffer.allocate(200);
        b.putShort((short)version);
        if (version == 9)
            b.putShort((short)2).putInt(100000).putInt((int)(now / 1000)).putInt(1).putInt(7);
        else
            b.putShort((short)0).putInt((int)(now / 1000)).putInt(1).putInt(7);
        // Pairs of field type and length: source and destination address (4 each), ports (2 each),
        // bytes and packets (4 each), input and output iface (2 each), protocol (1); a record is
        // 25 bytes.
        int[] fields = { 8, 4, 12, 4, 7, 2, 11, 2, 1, 4, 2, 4, 10, 2, 14, 2, 4, 1 };
        // Template set id is 0 in v9 and 2 in IPFIX; its length is 4 + 4 + 9 pairs of 4 bytes =
        // 44, and it defines template 256 with 9 fields.
        b.putShort((short)(version == 9 ? 0 : 2)).putShort((short)(8 + fields.length * 2)).putShort((short)256).putShort((short)(fields.length / 2));
        for (int f : fields)
            b.putShort((short)f);
        // The data set uses template 256, with 4 header bytes, one 25-byte record and 3 padding
        // bytes, 32 in all.
        b.putShort((short)256).putShort((short)32);
        // Ports 1111 to 53, 500 bytes, 5 packets, ifaces 3 and 4, protocol 17.
        b.putInt(src).putInt(dst).putShort((short)1111).putShort((short)53).putInt(500).putInt(5).putShort((short)3).putShort((short)4).put((byte)17);
        b.put(new byte[3]);
        if (version == 10)
            b.putShort(2, (short)b.position());
        return b;
    }

    @Test
    public void otherFlowTypesAreLogged() throws Exception
    {
        long now = System.currentTimeMillis() / 1000 * 1000;
        send(v9Port, templated(9, now, ip(10, 0, 9, 1), ip(10, 0, 9, 2)));
        send(ipfixPort, templated(10, now, ip(10, 0, 10, 1), ip(10, 0, 10, 2)));

        // sFlow v5: one flow sample, sampling rate 10, with an ethernet/IPv4/UDP header of 46 IP bytes
        ByteBuffer b = ByteBuffer.allocate(200);
        b.putInt(5).putInt(1).putInt(ip(127, 0, 0, 1)).putInt(0).putInt(1).putInt(0).putInt(1);
        // Sample type 1 is a flow sample of 32 + 8 + 16 + 44 = 100 bytes: its fields, the record
        // header, the raw header fields and the padded packet header.
        b.putInt(1).putInt(32 + 8 + 16 + 44);
        // Sequence 1, source id 3, sampling rate 10, pool 100, no drops, ifaces 3 and 4, one
        // record.
        b.putInt(1).putInt(3).putInt(10).putInt(100).putInt(0).putInt(3).putInt(4).putInt(1);
        // A raw packet header record of ethernet type: frame length 64, 4 bytes stripped, 42
        // header bytes (14 ethernet + 20 IPv4 + 8 UDP), padded to 44.
        b.putInt(1).putInt(16 + 44).putInt(1).putInt(64).putInt(4).putInt(42);
        b.put(new byte[12]).putShort((short)0x0800);
        // The IPv4 total length is 46, which at sampling rate 10 gives the 460 bytes checked
        // below.
        b.put((byte)0x45).put((byte)0).putShort((short)46).putInt(0).put((byte)64).put((byte)17).putShort((short)0)
            .putInt(ip(10, 0, 4, 1)).putInt(ip(10, 0, 4, 2));
        b.putShort((short)2222).putShort((short)53).putInt(0).put(new byte[2]);
        // The sFlow datagram has no wall-clock time, so the hour to save is taken from the local
        // clock when sending.
        long sflowTime = System.currentTimeMillis();
        send(sflowPort, b);

        assertTrue(save(v9Source, now, "10.0.9.1").contains(now + "\t10.0.9.1\t1111\t10.0.9.2\t53\t500\t3\t4\n"));
        // The IPFIX timestamp is left out of the check, only the flow fields are matched.
        assertTrue(save(ipfixSource, now, "10.0.10.1").contains("\t10.0.10.1\t1111\t10.0.10.2\t53\t500\t3\t4\n"));
        assertTrue(save(sflowSource, sflowTime, "10.0.4.1").contains("\t10.0.4.1\t2222\t10.0.4.2\t53\t460\t3\t4\n"));
    }

    @Test
    public void statusAndSourceList() throws Exception
    {
        String status = command("status");
        assertTrue(status, status.startsWith("Traffic collector for IPN v "));
        // Each listener reports its port and flow type in the status text.
        assertTrue(status, status.contains("FlowListener: port " + v5Port + " (netflow"));
        assertTrue(status, status.contains("FlowListener: port " + sflowPort + " (sflow"));
        // Only the v5 source is named in the sources setting, and sourcelist shows it by host and
        // id.
        assertEquals("127.0.0.1:" + v5Source, command("sourcelist"));
        assertEquals("Unknown admin command: help", command("help"));
        assertEquals("Wrong param count. Command param count must be 3", command("save " + v5Source));
    }

    @Test
    public void loadTaskIsReplayed() throws Exception
    {
        // GregorianCalendar months start at 0, so this is 5 March 2024, 10:00, matching the
        // task_load row below.
        Calendar hour = new GregorianCalendar(2024, 2, 5, 10, 0);
        IPHourlyDataLogEntry log = new IPHourlyDataLogEntry(setup, "log.dir", v9Source, null, "netflow9", hour, null);
        Flow flow = new Flow();
        flow.milliseconds = hour.getTimeInMillis();
        // A log file for that hour must exist for the v9 source before the task is replayed.
        log.add(flow);
        log.flush();
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            con.createStatement().executeUpdate("INSERT INTO task_load (dt, param) VALUES ('2024-03-05 10:00:00', " + v9Source + ")");
            new TaskGenerator(setup, Collections.singletonList(new SourceSelector("test", setup, String.valueOf(v9Source), 30)), null, true);
            String tasks = "SELECT COUNT(*) FROM task_proccess WHERE mid=1 AND param=" + v9Source + " AND dt='2024-03-05 10:00:00'";
            int count = 0;
            // The task is made on another thread, so the count is polled up to 50 times, 100 ms
            // apart.
            for (int i = 0; i < 50 && count == 0; i++)
            {
                Thread.sleep(100);
                ResultSet rs = con.createStatement().executeQuery(tasks);
                rs.next();
                count = rs.getInt(1);
            }
            assertEquals(1, count);
            ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM task_load WHERE param=" + v9Source);
            rs.next();
            // The replayed task_load row is removed once its processing task exists.
            assertEquals(0, rs.getInt(1));
        }
        finally
        {
            con.close();
        }
    }

    /**
     * Runs the collector's start command in a separate JVM with the same classpath, in a fresh
     * directory holding the given settings, and returns its exit code.
     */
    private static int startExitCode(String settings) throws Exception
    {
        File work = Files.createTempDirectory("collector").toFile();
        writeSettings(work, new Setup("ipn_test"), settings);
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), Collector.class.getName(), "start").directory(work).inheritIO().start();
        return p.waitFor();
    }

    @Test
    public void startChecks() throws Exception
    {
        // log.dir without collector.mid exits with 3, collector.mid without log.dir with 4, and a
        // log.dir that does not exist with 5.
        assertEquals(3, startExitCode("log.dir=" + dir));
        assertEquals(4, startExitCode("collector.mid=1"));
        assertEquals(5, startExitCode("collector.mid=1\nlog.dir=" + new File(dir, "none")));
    }
}
