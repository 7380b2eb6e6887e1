/*
 * Drives five contract jobs through the client shell against the in-process server: the traffic
 * report, detail requests, the pattern's address range, a mail subscription and a tariff rule
 * node. Each test checks both the widgets and the rows its actions write. setUp starts the fixture
 * and runs tearDown first to clear rows left by an earlier run, then inserts contract 7301 with
 * one source and its interface 5. tearDown deletes the rows the tests add, keyed on that contract
 * and on ids 7301 and 7302. Widgets are reached by field name through get, by class through find
 * and by caption through click, and stored results are read back with value and id.
 */
package seltevo.billing.module.services.ipn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.module.services.ipn.ClientFixture.*;
import static seltevo.billing.server.ipn.ServerFixture.id;
import static seltevo.billing.server.ipn.ServerFixture.sql;
import static seltevo.billing.server.ipn.ServerFixture.value;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.JRViewer;
import seltevo.billing.module.contract.ContractDispatchBaseEditor;
import seltevo.billing.module.contract.pattern.PatternModuleTabPanel;
import seltevo.billing.module.services.ServicePanel;
import seltevo.billing.module.tariff.DefaultTariffTreeNode;
import seltevo.billing.module.tariff.TariffTree;
import seltevo.billing.server.ipn.ServerFixture;
import seltevo.billing.server.ipn.tariff.RuleTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.swing.JRViewerController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

/**
 * The contract's report, detail request, pattern tab, subscription editor and tariff rule node,
 * each opened from the shell against the in-process server.
 */
public class ContractJobsTest
{
    /**
     * Contract id for every test; the source, interface, service and resource range reuse the same
     * number so tearDown can remove them by a fixed id.
     */
    private static final int CID = 7301;
    private final String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
    /**
     * Name of the current month's traffic table: the prefix followed by six year-and-month digits,
     * the table the report test fills with a row dated this month.
     */
    private final String table = "ipn_contract_data_1_" + new SimpleDateFormat("yyyyMM").format(new Date());

    @Before
    public void setUp() throws Exception
    {
        start();
        // Clearing first means a run that stopped before its own tearDown leaves no rows that
        // would clash with the fixed ids inserted below.
        tearDown();
        // The interface has number 5 on source 7301; later code refers to it as source 7301 with
        // iface 5, or as the string 7301_5.
        sql("INSERT INTO contract (id, title) VALUES (" + CID + ", 'Д-7301')",
            "INSERT INTO source (id, mid, source_type, title) VALUES (7301, 1, 1, 'Роутер')",
            "INSERT INTO ipn_iface_1 (id, source_id, number, title) VALUES (7301, 7301, 5, 'eth5')");
    }

    @After
    public void tearDown() throws Exception
    {
        // ipn_user_source_1 rows are found through the contract's ranges, so they are deleted
        // before ipn_user_range_1 is emptied; in the other order the subquery would match nothing
        // and those rows would stay.
        sql("DELETE FROM contract WHERE id=" + CID, "DELETE FROM source WHERE id=7301", "DELETE FROM ipn_iface_1 WHERE id=7301",
            "DELETE FROM ipn_user_source_1 WHERE aid IN (SELECT id FROM ipn_user_range_1 WHERE cid=" + CID + ")",
            "DELETE FROM ipn_user_range_1 WHERE cid=" + CID, "DELETE FROM service WHERE id=7301",
            "DELETE FROM ip_resource_range_1 WHERE id=7301", "DELETE FROM user_dispatch WHERE cid=" + CID,
            "DELETE FROM ipn_rule_type_1 WHERE id IN (7301, 7302)", "DELETE FROM detail_create_task_1 WHERE source_id=7301");
    }

    /**
     * Gives the contract one single-address range starting on the first of the current month,
     * binds it to interface 5 of source 7301 and returns the range id; id reads the row by
     * contract alone, so only one range may exist for CID when this runs.
     */
    private int addRange() throws Exception
    {
        sql("INSERT INTO ipn_user_range_1 (cid, addr1, addr2, date1) VALUES (" + CID + ", 168230913, 168230913, DATE_FORMAT(NOW(), '%Y-%m-01'))");
        int aid = id("SELECT id FROM ipn_user_range_1 WHERE cid=" + CID);
        sql("INSERT INTO ipn_user_source_1 (aid, source_id, iface) VALUES (" + aid + ", 7301, 5)");
        return aid;
    }

    @Test
    public void reportShowsTableChartAndPrint() throws Exception
    {
        int aid = addRange();
        // Creates the month's table only when it is missing, clears the contract's old rows in it,
        // then adds one row: 3145728 of traffic on the first of the month, hour 3, for this range
        // and service 7301.
        sql("CREATE TABLE IF NOT EXISTS " + table + " (id int PRIMARY KEY AUTO_INCREMENT, dt date, hh int NOT NULL, source_id int NOT NULL,"
                + " cid int NOT NULL, aid int NOT NULL, sid int NOT NULL, amount bigint NOT NULL)",
            "DELETE FROM " + table + " WHERE cid=" + CID,
            "INSERT INTO service (id, mid, title) VALUES (7301, 1, 'Интернет')",
            "INSERT INTO " + table + " (dt, hh, source_id, cid, aid, sid, amount) VALUES (DATE_FORMAT(NOW(), '%Y-%m-01'), 3, 7301, "
                + CID + ", " + aid + ", 7301, 3145728)");
        // The monthly table is outside tearDown's list, so the finally block removes this
        // contract's rows even when an assertion fails.
        try
        {
            ServicePanel report = shell.openReport(CID);
            BGControlPanelListSelect services = get(report, "servicePanel");
            services.setListValues("7301");

            long[] values = get(get(report, "graphPanel"), "grafDataValue");
            // With a single row, the chart's first value is that row's whole amount, 3145728.
            assertEquals(3145728L, values[0]);
            String html = ((JTextPane)get(get(report, "tablePanel"), "tablePane")).getText();
            // Whitespace is stripped so the match ignores HTML layout; the fragment pairs a cell
            // ending in 01 with a value cell of 3, the row's first-of-month day and its hour.
            assertTrue(html, html.replaceAll("\\s+", "").contains("01</td><tdclass=\"tdv\">3</td>"));
            // the chosen address stays chosen on another day
            BGControlPanelListSelect addresses = get(report, "addressPane");
            addresses.setListValues(String.valueOf(aid));
            click(get(report, "dayPanel"), "1");
            assertEquals(String.valueOf(aid), addresses.getListValues());

            ((JTabbedPane)get(report, "workspacePane")).setSelectedIndex(1);
            // The second workspace tab holds the printable report; the current messages serve as
            // the failure text, so an error shown instead of the viewer appears in the test
            // output.
            JRViewer viewer = find(report, JRViewer.class);
            assertNotNull(messages().toString(), viewer);
            assertTrue(((JRViewerController)get(viewer, "viewerContext")).getJasperPrint().getPages().size() > 0);
        }
        finally
        {
            sql("DELETE FROM " + table + " WHERE cid=" + CID);
        }
    }

    @Test
    public void detailRequestsAreQueuedAndBadMailRefused() throws Exception
    {
        addRange();
        ServicePanel report = shell.openReport(CID);
        GetDetailPanel detail = find(report, GetDetailPanel.class);
        // addRange left exactly one range, so the address combo offers one entry.
        assertEquals(1, ((BGComboBox)get(detail, "addressSelectCb")).getItemCount());
        ((BGControlPanelDateNoB)get(detail, "dateP")).setDateCalendar(new GregorianCalendar());
        ((IntTextField)get(detail, "hourTf")).setText("23");
        ((JTextField)get(detail, "emailTf")).setText("bad mail");
        // The result is dropped so the assertion after the click compares only what that click
        // produced.
        messages();
        click(detail, "Выполнить запрос");
        // The task count checked after the valid request is 1, so this refused request wrote no
        // row.
        assertEquals("[Некорректный E-Mail!]", messages().toString());

        ((JTextField)get(detail, "emailTf")).setText("user@example.com");
        click(detail, "Выполнить запрос");
        // With a valid address the request is accepted and one detail task is queued for source
        // 7301.
        assertEquals("[Детализация будет выслана на указанный адрес]", messages().toString());
        assertEquals("1", value("SELECT COUNT(*) FROM detail_create_task_1 WHERE source_id=7301"));

        // The second tab asks for a file instead of mail, over a period from today to today.
        BGControlPanelPeriodNoB period = get(detail, "period");
        period.setDateString1(today);
        period.setDateString2(today);
        ((JTextField)get(detail, "fileName")).setText("detail.txt");
        // Both tabs carry a button with the same caption, so the click is aimed at the component
        // of tab 1; it queues a second task for the source.
        click(((JTabbedPane)get(detail, "tabPanel")).getComponentAt(1), "Выполнить запрос");
        assertEquals("[Детализация будет сохранена в указанном файле]", messages().toString());
        assertEquals("2", value("SELECT COUNT(*) FROM detail_create_task_1 WHERE source_id=7301"));
    }

    @Test
    public void patternAddressRangeIsSavedAndCreatesRange() throws Exception
    {
        // Resource range 7301 in category 0 spans 256 values, from 168230912 to 168231167; the
        // range the server creates later falls inside it.
        sql("INSERT INTO ip_resource_range_1 (id, category_id, ip1, ip2) VALUES (7301, 0, 168230912, 168231167)");
        File file = File.createTempFile("pattern", ".xml");
        // The temp file is deleted straight away so openPattern gets an unused path rather than an
        // empty file.
        file.delete();
        PatternModuleTabPanel pattern = shell.openPattern(file);
        SPP_PatternServices services = find(pattern, SPP_PatternServices.class);
        ((JCheckBox)get(services, "doCb")).setSelected(true);
        ((IntTextField)get(services, "maskTf")).setValue(30);
        ((IntTextField)get(services, "port2Tf")).setValue(8080);
        ((RangeIfacePanel)get(services, "ifacePanel")).setIfaces("7301_5");
        click(pattern, "Сохранить");

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        Element range = XMLUtils.selectElement(doc, "data/modules/ipn[@mid=1]/addressrange/addAddressRange");
        // Five attributes are joined into one string so a single assertion reports them all: do
        // true, mask 30, category_id 0, port2 8080 and source_id 7301_5.
        assertEquals("true 30 0 8080 7301_5", range.getAttribute("do") + " " + range.getAttribute("mask") + " " + range.getAttribute("category_id")
            + " " + range.getAttribute("port2") + " " + range.getAttribute("source_id"));

        // the saved pattern opens with its values, and the server creates the contract's range from it
        SPP_PatternServices reopened = find(shell.openPattern(file), SPP_PatternServices.class);
        assertEquals("30", ((IntTextField)get(reopened, "maskTf")).getText());
        assertEquals("7301_5", ((RangeIfacePanel)get(reopened, "ifacePanel")).getIfaces());
        Map<String, String> event = new HashMap<String, String>();
        event.put("cid", String.valueOf(CID));
        event.put("date", today);
        event.put("pattern", file.getPath());
        // The event carries the contract, today's date and the pattern path, and the server must
        // answer ok.
        assertEquals("ok", ServerFixture.server.fireEvent("ContractCreate", event));
        // The new range holds 168230913 to 168230914, two values inside the resource range, and
        // keeps port2 8080 from the pattern.
        assertEquals("168230913 168230914 8080", value("SELECT CONCAT(addr1, ' ', addr2, ' ', port2) FROM ipn_user_range_1 WHERE cid=" + CID));
        file.delete();
    }

    @Test
    public void dispatchSubscriptionIsSaved() throws Exception
    {
        // "new" opens an empty subscription of type 1 for the contract; the same call with a
        // stored id opens that row instead, as done further down.
        ContractDispatchBaseEditor editor = shell.openDispatch(CID, "new", 1);
        JTextField[] fields = { get(editor, "titleTf"), get(editor, "mailsTf"), get(editor, "dwTf") };
        fields[1].setText("user@example.com");
        messages();
        click(editor, "Сохранить");
        // With only the mail list filled, saving is refused by a message asking for title,
        // addresses and week days.
        assertEquals("[Укажите название, адреса и дни недели рассылки]", messages().toString());

        fields[0].setText("Трафик за день");
        fields[2].setText("1-5");
        click(editor, "Сохранить");
        String id = value("SELECT id FROM user_dispatch WHERE cid=" + CID + " AND type=1");
        // After a successful save the editor holds the id of the new row, found here by contract
        // and type 1.
        assertEquals(id, editor.getID());

        ContractDispatchBaseEditor reopened = shell.openDispatch(CID, id, 1);
        assertEquals("Трафик за день", ((JTextField)get(reopened, "titleTf")).getText());
        assertEquals("1-5", ((JTextField)get(reopened, "dwTf")).getText());
    }

    @Test
    public void tariffRuleNodeKeepsRuleType() throws Exception
    {
        sql("INSERT INTO ipn_rule_type_1 (id, title) VALUES (7301, 'Безлимит'), (7302, 'Ночь')");
        TariffTree tree = shell.openTariff();
        click(tree, "Добавить");
        DefaultTariffTreeNode node = (DefaultTariffTreeNode)((DefaultTariffTreeNode)get(tree, "root")).getChildAt(0);
        JComboBox rules = find(tree, BGComboBox.class);
        // The combo is searched for rule type 7302 and the assertion requires that selection to
        // succeed.
        assertTrue(ClientUtils.setComboBoxSelection(rules, "7302"));
        click(tree, "Применить");

        // Applying stores the choice as the line set_id=7302 with a trailing newline, and the
        // node's label shows that rule type's title.
        assertEquals("set_id=7302\n", node.getData());
        assertEquals("Ночь", ((JLabel)node.getView()).getText());

        // the server's node of the same data answers the rule for the contract's gate rules
        RuleTariffTreeNode server = new RuleTariffTreeNode();
        server.init(node.getData(), 1, 1);
        TariffRequest request = new TariffRequest();
        request.setRequestParam("action", "getRule");
        server.processRequest(request);
        assertTrue(request.wasAccepted());
        // The server node built from the same data accepts a getRule request and answers
        // inp_rule_id 7302, the id from the set_id line.
        assertEquals(7302, request.getResponseParam("inp_rule_id"));
    }
}
