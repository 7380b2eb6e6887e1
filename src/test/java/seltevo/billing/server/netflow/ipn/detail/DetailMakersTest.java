/*
 * Runs each FlowDetailMaker over the same prepared hour and checks what it delivers. setUp starts
 * a GreenMail SMTP server and writes a settings file into a temp directory, pointing the database,
 * log directory, mail and makers' options at it. It installs that Setup, inserts a source row and
 * writes the hour's flow log for it; tearDown deletes the row and stops the server. Most tests go
 * through detail(), which reads the first received message; the month test reads the zip the maker
 * leaves in the month folder instead.
 */
package seltevo.billing.server.netflow.ipn.detail;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import seltevo.billing.server.ipn.bean.DetailCreateTask;
import seltevo.billing.server.netflow.packet.Flow;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogEntry;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Each maker over one hour log with two flows of the client 10.1.1.5 (out at 10:01, in at 10:02) and one of
 * another address.
 */
public class DetailMakersTest
{
    /**
     * Calendar months count from zero, so month 2 is the "03" in the expected timestamps; every
     * flow time is an offset from this hour.
     */
    private static final Calendar HOUR = new GregorianCalendar(2024, 2, 5, 10, 0);

    static
    {
        // as the README starts the collector: the JDK's StAX writer, Woodstox (from jaxws-rt) takes "cp1251" for IBM1251
        System.setProperty("javax.xml.stream.XMLOutputFactory", "com.sun.xml.internal.stream.XMLOutputFactoryImpl");
    }

    private GreenMail greenMail;
    private Setup setup;
    private Connection con;
    private File dir;
    private int sourceId;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the server pick a free port; the settings below read it back with
        // getSmtp().getPort().
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        greenMail.start();
        dir = Files.createTempDirectory("detail").toFile();
        // This is the detail folder the month test expects its zip in.
        new File(dir, "month").mkdir();
        File settings = new File(dir, "detail.properties");
        // The database URL is borrowed from the ipn_test setup, and the BeanShell script comes
        // from the test classpath resource ipn_detail.bsh.
        Files.write(settings.toPath(), ("db.url=" + new Setup("ipn_test").get("db.url", null) + "\ndb.user=ipn\ndb.pass=ipn\nlog.dir=" + dir
            + "\nmail.smtp.host=127.0.0.1\nmail.smtp.port=" + greenMail.getSmtp().getPort() + "\nipn.collector.detail.hostresolve=0"
            + "\nipn.collector.detail.folder=" + new File(dir, "month") + "\nipn.collector.detail.bsh.file="
            + new File(getClass().getClassLoader().getResource("ipn_detail.bsh").toURI()) + "\n").getBytes("UTF-8"));
        setup = new Setup(settings.getPath().replaceAll("\\.properties$", ""));
        Setup.setSetup(setup);
        con = setup.getDBConnectionFromPool();
        con.createStatement().executeUpdate("INSERT INTO source (mid, source_type, title, host) VALUES (1, 3, 'detail', '127.0.0.2')");
        sourceId = ServerUtils.lastInsertId(con);

        // flush writes the three flows to the hour log before any maker reads it; tests that add
        // flows open a new entry for the same hour.
        IPHourlyDataLogEntry log = new IPHourlyDataLogEntry(setup, "log.dir", sourceId, null, "netflow", HOUR, null);
        log.add(flow(1, 0x0A010105L, 40000, 0x0A090909L, 80, 1500));
        log.add(flow(2, 0x0A090909L, 80, 0x0A010105L, 40000, 30000));
        log.add(flow(3, 0x0A020202L, 1000, 0x0A090909L, 53, 100));
        log.flush();
    }

    @After
    public void tearDown() throws Exception
    {
        con.createStatement().executeUpdate("DELETE FROM source WHERE id=" + sourceId);
        con.close();
        greenMail.stop();
    }

    /**
     * Example: minute 1 is 60000 ms after HOUR and shows as 10:01:00 in OUT. Protocol 6 is TCP,
     * and interfaces 1 and 2 end every CSV row as "1;2".
     */
    private static Flow flow(int minute, long src, int srcPort, long dst, int dstPort, long octets)
    {
        Flow f = new Flow();
        f.milliseconds = HOUR.getTimeInMillis() + minute * 60000L;
        f.srcAddress = src;
        f.srcPort = srcPort;
        f.dstAddress = dst;
        f.dstPort = dstPort;
        f.octets = octets;
        f.protocol = 6;
        f.inputInterface = 1;
        f.outputInterface = 2;
        return f;
    }

    /**
     * The range is the /24 holding the client, printed in bodies and file names as its first to
     * last address. The hour is a clone because jasperEmptyHour shifts it in place, and HOUR must
     * stay the same for the other tests.
     */
    private DetailCreateTask ipnTask()
    {
        DetailCreateTask task = new DetailCreateTask();
        task.setSourceId(sourceId);
        task.setEmail("user@localhost");
        task.setIpnFromAddr(0x0A010100L);
        task.setIpnToAddr(0x0A0101FFL);
        task.setIpnIfaceSet(Collections.singleton(-1));
        task.setIpnHour((Calendar)HOUR.clone());
        return task;
    }

    /**
     * Each entry is read whole and decoded as cp1251, keyed by its name. Binary files such as the
     * PNG and PDF come back as strings too, which is enough for checks on their ASCII header
     * bytes.
     */
    private static Map<String, String> unzip(InputStream in) throws Exception
    {
        Map<String, String> result = new HashMap<String, String>();
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; )
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = zip.read(buf)) > 0; )
                out.write(buf, 0, n);
            result.put(e.getName(), out.toString("cp1251"));
        }
        return result;
    }

    /** the maker's mail: its subject, then the attached zip's files */
    private Map<String, String> detail(FlowDetailMaker maker, DetailCreateTask task, String subject) throws Exception
    {
        maker.init(setup);
        maker.createDetail(setup, con, task);
        // Waits up to 10 s for at least one message; the assertions look only at the first one
        // received.
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage message = greenMail.getReceivedMessages()[0];
        assertEquals(subject, message.getSubject());
        assertEquals("user@localhost", message.getAllRecipients()[0].toString());
        // Part 0 is taken as the zip and part 1 as the text body; CRLF becomes "\n" so the
        // expected strings can use plain newlines.
        Multipart parts = (Multipart)message.getContent();
        Map<String, String> result = unzip(parts.getBodyPart(0).getInputStream());
        result.put("body", ((String)parts.getBodyPart(1).getContent()).replace("\r\n", "\n"));
        return result;
    }

    /**
     * One CSV row per flow, in the column order of the header in basic. The third flow from setUp
     * lies outside the task's range and has no row.
     */
    private static final String OUT = "05.03.2024 10:01:00;10.1.1.5;40000;10.9.9.9;80;1500;1;2\n";
    private static final String IN = "05.03.2024 10:02:00;10.9.9.9;80;10.1.1.5;40000;30000;1;2\n";

    @Test
    public void basic() throws Exception
    {
        Map<String, String> mail = detail(new BasicFlowDetailMaker(), ipnTask(), "IPN traffic detail [LAST]");
        assertEquals("Время;С адреса;С порта;На адрес;На порт;Байт;С интерфейса;На интерфейс\n" + OUT + IN, mail.get("detail.csv"));
        assertTrue(mail.get("body"), mail.get("body").startsWith("Детализация трафика адресов 10.1.1.0-10.1.1.255\nЗа: 05.03.2024 10\n"));
        assertTrue(mail.get("body"), mail.get("body").contains("Пакеты отправлялись на 1 хостов\n10.9.9.9=>1500\nПакеты принимались с 1 хостов\n10.9.9.9=>30000\n"));
    }

    @Test
    public void dialUpSession() throws Exception
    {
        // The session ends 90 s after the hour starts, so the outgoing flow at minute 1 falls
        // inside it and the incoming one at minute 2 does not; the CSV ends with OUT alone.
        DetailCreateTask task = ipnTask();
        task.setModule(DetailCreateTask.DIALUP_MODULE);
        task.setDialupLogin("login1");
        task.setDialupSessionIp(0x0A010105L);
        task.setSessionStart(new GregorianCalendar(2024, 2, 5, 10, 0));
        task.setSessionEnd(new GregorianCalendar(2024, 2, 5, 10, 1, 30));
        Map<String, String> mail = detail(new BasicFlowDetailMaker(), task, "Session traffic detail [LAST]");
        assertTrue(mail.get("detail.csv").endsWith("На интерфейс\n" + OUT));
    }

    @Test
    public void analyzed() throws Exception
    {
        Map<String, String> mail = detail(new AnalyzedFlowDetailMaker(), ipnTask(), "IPN traffic detail");
        assertTrue(mail.get("detail.csv").endsWith("На интерфейс\n" + OUT + IN));
        // A PNG file begins with byte 0x89 followed by "PNG", hence the substring from 1 to 4.
        assertEquals("PNG", mail.get("detail.png").substring(1, 4));
        // 10.9.9.9: 30000 bytes (29.30 KB) in, 1500 (1.46 KB) out, all TCP HTTP
        assertTrue(mail.get("detail.html"), mail.get("detail.html").contains(">10.9.9.9</td><td rowspan=\"4\" class=\"line\">29.30</td><td rowspan=\"4\" class=\"line\">1.46</td>"));
    }

    @Test
    public void jasperHtml() throws Exception
    {
        JRFlowDetailMaker maker = new JRFlowDetailMaker();
        Map<String, String> mail = detail(maker, ipnTask(), "IPN traffic detail");
        String html = mail.get("detail.html");
        assertTrue(html, html.contains("05.03.2024 10:02:00") && html.contains("10.1.1.5") && html.contains("30000") && !html.contains("10.2.2.2"));
        // the collector keeps one maker, so it makes the next detail too, long enough to swap pages out
        IPHourlyDataLogEntry log = new IPHourlyDataLogEntry(setup, "log.dir", sourceId, null, "netflow", HOUR, null);
        // 500 one-byte flows at minute 5 from a second address inside the task's range; only the
        // arrival of the second message is checked.
        for (int port = 1; port <= 500; port++)
            log.add(flow(5, 0x0A010106L, port, 0x0A090909L, 80, 1));
        log.flush();
        maker.createDetail(setup, con, ipnTask());
        assertTrue(greenMail.waitForIncomingEmail(10000, 2));
    }

    /** an hour without a log is mailed empty, to each of the ';'-separated addresses */
    @Test
    public void jasperEmptyHour() throws Exception
    {
        DetailCreateTask task = ipnTask();
        // Moves the task to the next hour, for which setUp wrote no log.
        task.getIpnHour().add(Calendar.HOUR_OF_DAY, 1);
        task.setEmail("user@localhost;other@localhost");
        assertFalse(detail(new JRFlowDetailMaker(), task, "IPN traffic detail").get("detail.html").contains("10.1.1.5"));
        // The second address gets its own copy, so a second message arrives besides the one
        // detail() read.
        assertTrue(greenMail.waitForIncomingEmail(10000, 2));
    }

    @Test
    public void mixedJasperPdf() throws Exception
    {
        // a second block in the hour log: its row is written to the CSV once
        IPHourlyDataLogEntry log = new IPHourlyDataLogEntry(setup, "log.dir", sourceId, null, "netflow", HOUR, null);
        log.add(flow(3, 0x0A010105L, 40001, 0x0A090909L, 443, 700));
        log.flush();
        // Set on the live Setup before the maker is created and run; the report then arrives as
        // detail.pdf.
        setup.set("ipn.collector.detail.jr.type", "pdf");
        Map<String, String> mail = detail(new MixedJRFlowDetailMaker(), ipnTask(), "IPN traffic detail");
        assertTrue(mail.get("detail.pdf").startsWith("%PDF") && mail.get("detail.pdf").contains("DejaVuSans"));
        // The extra flow at minute 3 gives the 10:03:00 row after OUT and IN.
        assertTrue(mail.get("detail.csv").endsWith("На интерфейс\n" + OUT + IN + "05.03.2024 10:03:00;10.1.1.5;40001;10.9.9.9;443;700;1;2\n"));
    }

    @Test
    public void beanShell() throws Exception
    {
        Map<String, String> mail = detail(new BshFlowDetailMaker(), ipnTask(), "IPN traffic detail [LAST]");
        assertTrue(mail.get("detail.csv").endsWith("На интерфейс\n" + OUT + IN));
    }

    @Test
    public void month() throws Exception
    {
        DetailCreateTask task = ipnTask();
        // A month-period task covering a single day; the file name decides the zip's name in the
        // detail folder.
        task.setMonthPeriod(true);
        task.setSessionStart(new GregorianCalendar(2024, 2, 5));
        task.setSessionEnd(new GregorianCalendar(2024, 2, 5));
        task.setFileName("march");
        task.setCount(1);
        // No detail() call here: this maker's output is a zip in the detail folder, and the last
        // assertion checks that no mail was sent.
        MonthFlowDetailMaker maker = new MonthFlowDetailMaker();
        maker.init(setup);
        maker.createDetail(setup, con, task);
        Map<String, String> zip = unzip(new FileInputStream(new File(dir, "month/march.zip")));
        String text = zip.get("detail_10.1.1.0-10.1.1.255_" + sourceId + ".txt");
        assertTrue(text, text.startsWith("Детализация трафика адресов 10.1.1.0-10.1.1.255\nЗа: 05.03.2024 - 05.03.2024\n"));
        assertTrue(text, text.endsWith("На интерфейс\n" + OUT + IN));
        // The working folder named after the file must be gone once the zip is written.
        assertFalse(new File(dir, "month/march").exists());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
