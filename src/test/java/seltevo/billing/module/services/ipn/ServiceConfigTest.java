/*
 * Drives the module's settings window through its Swing components against the in-process server,
 * and checks each change with direct SQL. open starts the client fixture once, empties the module
 * tables the tests touch, and opens the window. Each test then runs its steps inside ui: it picks
 * its tab with tab, fills fields by their field names, presses buttons by their captions, and
 * compares the window's dialog messages with the list it expects. All tests share the one window
 * in config and the one database, so each uses titles of its own and finds its rows again by those
 * titles.
 */
package seltevo.billing.module.services.ipn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.module.services.ipn.ClientFixture.click;
import static seltevo.billing.module.services.ipn.ClientFixture.column;
import static seltevo.billing.module.services.ipn.ClientFixture.flush;
import static seltevo.billing.module.services.ipn.ClientFixture.get;
import static seltevo.billing.module.services.ipn.ClientFixture.messages;
import static seltevo.billing.module.services.ipn.ClientFixture.select;
import static seltevo.billing.module.services.ipn.ClientFixture.ui;
import static seltevo.billing.server.ipn.ServerFixture.sql;
import static seltevo.billing.server.ipn.ServerFixture.value;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.table.BGTableModel;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BSHEditor;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.common.table.tree.JTreeTable;
import seltevo.billing.module.services.ActionServiceConfigBase;
import seltevo.billing.module.services.ipn.editor.RuleTypeEditorPanel;

/**
 * The module settings window as the shell opens it: each tab's list, new, edit and delete against
 * the in-process server.
 */
public class ServiceConfigTest
{
    /**
     * The one settings window, opened in open and shared by every test; tab looks up its tabbed
     * pane inside it.
     */
    private static ActionServiceConfigBase config;

    @BeforeClass
    public static void open()
        throws Exception
    {
        ClientFixture.start();
        // Empties the gate, rule, zone and task tables before the window first loads, so lookups
        // by title such as 'UI rule' or 'UI zone' can only find rows these tests make.
        sql("DELETE FROM ipn_gate_type_1", "DELETE FROM ipn_gate_rule_1", "DELETE FROM ipn_rule_type_1",
            "DELETE FROM ipn_rule_pattern_1", "DELETE FROM ipn_zone_1", "DELETE FROM run_task");
        // The window is opened inside ui, as every step that touches components is, and kept in a
        // static field because a lambda cannot assign a local variable.
        ui(() -> config = ClientFixture.shell.openServiceConfig());
    }

    @Before
    public void clear()
    {
        // The returned list is dropped; the call is made so that dialogs left by an earlier test
        // do not show up in this test's checks, which compare whole message lists.
        messages();
    }

    /** Selects the settings tab of the class (loading it as the window does). */
    private static <T> T tab(Class<T> type)
    {
        JTabbedPane tabs = ClientFixture.find(config, JTabbedPane.class);
        // Walks the tabs by index and takes the first whose component is an instance of the class,
        // so a subclass of the requested panel also matches.
        for (int i = 0; i < tabs.getTabCount(); i++)
        {
            if (type.isInstance(tabs.getComponentAt(i)))
            {
                tabs.setSelectedIndex(i);
                return type.cast(tabs.getComponentAt(i));
            }
        }
        // When no tab holds a panel of that class, the test fails with the class name as the
        // message.
        throw new AssertionError(type.getName());
    }

    /**
     * Looks the field up by name with get, casts it to a text component and sets its text
     * directly, firing no key or focus events; a field of any other kind fails with
     * ClassCastException.
     */
    private static void text(Object panel, String field, String text)
        throws Exception
    {
        ((JTextComponent)get(panel, field)).setText(text);
    }

    /**
     * Gate types: a save without a title is refused; a new type with config, a linked rule type
     * and a script that does not parse is saved after the script prompt; it is then edited, saved
     * again while another row is deleted, and finally deleted.
     */
    @Test
    public void gateTypes()
        throws Exception
    {
        ui(() -> {
            // The rule type is inserted before the tab is selected, so the tab's rule type combo
            // box can offer it when the tab loads; its id comes back as a string, the form in
            // which the combo box selection is set.
            sql("INSERT INTO ipn_rule_type_1 (title, comment, data) VALUES ('UI rule', '', '')");
            String rtid = value("SELECT id FROM ipn_rule_type_1 WHERE title='UI rule'");
            IPNServiceConfigGateTypes tab = tab(IPNServiceConfigGateTypes.class);
            BGTable table = get(tab, "table");

            // A new item saved with the title left empty is refused with exactly one message,
            // checked as the whole list.
            tab.newItem();
            click(tab, "Сохранить");
            assertEquals(Arrays.asList("Введите название!"), messages());

            text(tab, "title_TF", "UI type");
            text(tab, "config", "user_rule.editor.class=x");
            // The chosen rule type is added to the type's rule list through the toolbar's newItem
            // control; the later check on ipn_gate_rule_1 shows the link is saved together with
            // the type.
            ClientUtils.setComboBoxSelection((JComboBox)get(tab, "ruleTypeCmb"), rtid);
            click(get(tab, "ruleTypeToolBar"), "newItem");
            ((BSHEditor)get(tab, "script")).setText("if ( {");
            click(tab, "Сохранить и закрыть");
            // the invalid script is reported, and saved after the user agrees
            assertTrue(messages().get(0).endsWith("Сохранить скрипт?"));
            // The id is looked up by title, which stays unique because open emptied the table.
            String id = value("SELECT id FROM ipn_gate_type_1 WHERE title='UI type'");
            assertEquals("if ( {", value("SELECT script FROM ipn_gate_type_1 WHERE id=" + id));
            assertEquals(rtid, value("SELECT rtid FROM ipn_gate_rule_1 WHERE gtid=" + id));
            // Column 1 of the table holds titles, so the new type must be listed there right after
            // the save.
            assertTrue(column(table, 1).contains("UI type"));

            select(table, 1, "UI type");
            // Opening the saved row again must reload both the linked rule type and the config
            // text from the server.
            tab.editItem();
            assertEquals("UI rule", ((JList)get(tab, "ruleTypeList")).getModel().getElementAt(0).toString());
            assertEquals("user_rule.editor.class=x", ((JTextComponent)get(tab, "config")).getText());
            text(tab, "title_TF", "UI type 2");
            ((BSHEditor)get(tab, "script")).setText("int a = 1;");
            click(tab, "Сохранить и закрыть");
            // A script that parses saves without any prompt, so no message is shown at all.
            assertEquals(Collections.emptyList(), messages());
            assertEquals("UI type 2", value("SELECT title FROM ipn_gate_type_1 WHERE id=" + id));

            // another row deleted while this one is open: the open one's save stays its own
            sql("INSERT INTO ipn_gate_type_1 (title) VALUES ('UI other')");
            // setData reloads the table so the row inserted by SQL is listed and can be selected.
            tab.setData();
            // The form is opened on one row, then the selection moves to the other row and that
            // row is deleted; the save that follows must still write to the row the form was
            // opened on, which the check by id confirms.
            select(table, 1, "UI type 2");
            tab.editItem();
            select(table, 1, "UI other");
            tab.deleteItem();
            text(tab, "title_TF", "UI type 3");
            click(tab, "Сохранить и закрыть");
            assertEquals("UI type 3", value("SELECT title FROM ipn_gate_type_1 WHERE id=" + id));

            select(table, 1, "UI type 3");
            tab.deleteItem();
            // The delete must remove the row from the database and from the table alike.
            assertNull(value("SELECT id FROM ipn_gate_type_1 WHERE id=" + id));
            assertFalse(column(table, 1).contains("UI type 3"));
        });
    }

    /**
     * Rule types are saved through a separate editor whose OK button stores the entry; each save
     * is followed by flush before the database is read.
     */
    @Test
    public void ruleTypes()
        throws Exception
    {
        ui(() -> {
            IPNServiceConfigRuleTypes tab = tab(IPNServiceConfigRuleTypes.class);
            BGTable table = get(tab, "table");
            RuleTypeEditor editor = get(tab, "editor");

            tab.newItem();
            click(editor, "OK");
            assertEquals(Arrays.asList("Введите название!"), messages());
            text(editor, "title_TF", "UI rule type");
            ((RuleTypeEditorPanel)get(editor, "ruleTypeEditor")).setData("add {ip}");
            click(editor, "OK");
            // The row is read only after flush, so the save started by OK has reached the
            // database.
            flush();
            String id = value("SELECT id FROM ipn_rule_type_1 WHERE title='UI rule type'");
            assertEquals("add {ip}", value("SELECT data FROM ipn_rule_type_1 WHERE id=" + id));
            assertTrue(column(table, 1).contains("UI rule type"));

            select(table, 1, "UI rule type");
            tab.editItem();
            assertEquals("add {ip}", ((RuleTypeEditorPanel)get(editor, "ruleTypeEditor")).getData());
            text(editor, "title_TF", "UI rule type 2");
            click(editor, "OK");
            flush();
            // The rename must land on the same id, not create a new row.
            assertEquals("UI rule type 2", value("SELECT title FROM ipn_rule_type_1 WHERE id=" + id));

            select(table, 1, "UI rule type 2");
            tab.deleteItem();
            assertNull(value("SELECT id FROM ipn_rule_type_1 WHERE id=" + id));
            assertFalse(column(table, 1).contains("UI rule type 2"));
        });
    }

    /**
     * Rule patterns: a name is required, and a pattern of two lines keeps its line break through
     * save and reload.
     */
    @Test
    public void rulePatterns()
        throws Exception
    {
        ui(() -> {
            IPNServiceConfigRulePatterns tab = tab(IPNServiceConfigRulePatterns.class);
            BGTable table = get(tab, "table");
            RulePatternEditor editor = get(tab, "rulePatternEditor");

            tab.newItem();
            click(editor, "OK");
            // The missing-name message differs from the other tabs' messages, so it is checked
            // word for word.
            assertEquals(Arrays.asList("Не введено наименование шаблона"), messages());
            text(editor, "patternName", "UI pattern");
            text(editor, "patternRule", "line 1\nline 2");
            click(editor, "OK");
            flush();
            String id = value("SELECT id FROM ipn_rule_pattern_1 WHERE title='UI pattern'");
            assertEquals("line 1\nline 2", value("SELECT pattern FROM ipn_rule_pattern_1 WHERE id=" + id));
            assertTrue(column(table, 1).contains("UI pattern"));

            select(table, 1, "UI pattern");
            tab.editItem();
            // The text is trimmed when read back, so whitespace the editor adds around it cannot
            // fail the check; the inner line break must survive.
            assertEquals("line 1\nline 2", ((JTextComponent)get(editor, "patternRule")).getText().trim());
            text(editor, "patternName", "UI pattern 2");
            click(editor, "OK");
            flush();
            // The rename is checked only in the table, not in the database.
            assertTrue(column(table, 1).contains("UI pattern 2"));

            select(table, 1, "UI pattern 2");
            tab.deleteItem();
            assertNull(value("SELECT id FROM ipn_rule_pattern_1 WHERE id=" + id));
            assertFalse(column(table, 1).contains("UI pattern 2"));
        });
    }

    @Test
    public void zones()
        throws Exception
    {
        ui(() -> {
            // The zones tab is selected first and then looked up again to reach its zoneEditor;
            // the table used below belongs to that editor, not to the tab.
            tab(IPNServiceConfigZones.class);
            ZoneEditor editor = get(tab(IPNServiceConfigZones.class), "zoneEditor");
            BGTable table = get(editor, "table");

            // Zones are created, edited and deleted through the editor's own methods, and the
            // database is read straight after OK, with no flush.
            editor.newItem();
            click(editor, "OK");
            // An OK with the title empty is refused with a single message asking for a value.
            assertEquals(Arrays.asList("Введите значение!"), messages());
            text(editor, "title", "UI zone");
            click(editor, "OK");
            String id = value("SELECT id FROM ipn_zone_1 WHERE title='UI zone'");
            assertTrue(column(table, 1).contains("UI zone"));

            select(table, 1, "UI zone");
            editor.editItem();
            assertEquals("UI zone", ((JTextField)get(editor, "title")).getText());
            text(editor, "title", "UI zone 2");
            click(editor, "OK");
            assertEquals("UI zone 2", value("SELECT title FROM ipn_zone_1 WHERE id=" + id));

            select(table, 1, "UI zone 2");
            editor.deleteItem();
            assertNull(value("SELECT id FROM ipn_zone_1 WHERE id=" + id));
            assertFalse(column(table, 1).contains("UI zone 2"));
        });
    }

    /**
     * Recalculation: starting without a mail address is refused and writes no task; once an
     * address is typed and the field loses focus, starting writes a task that carries the address.
     */
    @Test
    public void recalculate()
        throws Exception
    {
        ui(() -> {
            IPNServiceConfigRecalculate tab = tab(IPNServiceConfigRecalculate.class);
            click(tab, "Запуск");
            assertEquals(Arrays.asList("Укажите почтовый ящик!"), messages());
            // run_task was emptied in open, so any row here would come from this refused start.
            assertNull(value("SELECT id FROM run_task"));

            // the typed address is kept when the field loses focus
            JTextField mail = get(tab, "protoEmail_TF");
            mail.setText("admin@localhost");
            // Each focus listener is called by hand with a focus-lost event, because setText alone
            // fires none.
            for (FocusListener l : mail.getFocusListeners())
                l.focusLost(new FocusEvent(mail, FocusEvent.FOCUS_LOST));
            click(tab, "Запуск");
            // A successful start shows exactly one message, and the task's data holds the typed
            // address.
            assertEquals(1, messages().size());
            assertTrue(value("SELECT data FROM run_task").contains("admin@localhost"));
        });
    }

    /**
     * The source manager's menu is hidden while module 1 has no source, and becomes visible once a
     * source exists and the panel reloads.
     */
    @Test
    public void sourceManager()
        throws Exception
    {
        ui(() -> {
            sql("DELETE FROM source WHERE mid=1");
            BGPanel panel = ClientFixture.shell.openSourceManager();
            JMenu menu = ClientFixture.find(panel, JMenu.class);
            assertFalse(menu.isVisible());

            sql("INSERT INTO source (mid, source_type, title) VALUES (1, 1, 'UI source')");
            // setData is what makes the panel see the new source; the menu's visibility is checked
            // only after it.
            panel.setData();
            assertTrue(menu.isVisible());
            // The source row is removed again so it does not stay behind for later tests.
            sql("DELETE FROM source WHERE mid=1");
        });
    }

    @Test
    public void interfaces()
        throws Exception
    {
        // The setup runs outside ui: the interface table is emptied, and one source and one zone
        // of module 1 are made, whose ids are then used to pick them in the editor.
        sql("DELETE FROM ipn_iface_1", "DELETE FROM source WHERE mid=1", "INSERT INTO source (mid, source_type, title) VALUES (1, 1, 'UI source')",
            "INSERT INTO ipn_zone_1 (title) VALUES ('UI zone I')");
        String source = value("SELECT id FROM source WHERE mid=1");
        String zone = value("SELECT id FROM ipn_zone_1 WHERE title='UI zone I'");
        ui(() -> {
            IPNServiceConfigZones tab = tab(IPNServiceConfigZones.class);
            ((JTabbedPane)get(tab, "tabbedPane")).setSelectedIndex(1);
            InterfaceEditor editor = get(tab, "interfaceEditor");
            BGTable table = get(editor, "table");
            // The source is picked in the list before setData, so the table loads that source's
            // interfaces, which are none at first.
            ClientUtils.setListSelection((JList)get(editor, "sourceList"), source);
            editor.setData();

            editor.newItem();
            text(editor, "title", "UI eth0");
            text(editor, "number", "3");
            ClientUtils.setComboBoxSelection((JComboBox)get(editor, "comboZone"), zone);
            ClientFixture.clickRow(get(editor, "editorPanel"), "OK");
            // Number and zone are read back as one string, '3 ' followed by the zone id, so both
            // values are checked at once.
            assertEquals("3 " + zone, value("SELECT concat(number, ' ', zone_id) FROM ipn_iface_1 WHERE source_id=" + source));
            // Column 2 holds titles, and the table must list this interface and nothing else.
            assertEquals(Arrays.asList("UI eth0"), column(table, 2));

            select(table, 2, "UI eth0");
            editor.editItem();
            text(editor, "title", "UI eth0 2");
            ClientFixture.clickRow(get(editor, "editorPanel"), "OK");
            assertEquals("UI eth0 2", value("SELECT title FROM ipn_iface_1 WHERE source_id=" + source));

            select(table, 2, "UI eth0 2");
            editor.deleteItem();
            // After the delete the interface is gone from the whole table and from the screen.
            assertNull(value("SELECT id FROM ipn_iface_1"));
            assertEquals(0, table.getRowCount());
        });
        // The source made for this test is removed after the window steps end.
        sql("DELETE FROM source WHERE mid=1");
    }

    @Test
    public void serviceLinks()
        throws Exception
    {
        // Service links, plans and services of module 1 are cleared and one service is made, so
        // the later queries without a WHERE can only see rows this test creates.
        sql("DELETE FROM ipn_service_1", "DELETE FROM ipn_service_link_plan_1", "DELETE FROM service WHERE mid=1",
            "INSERT INTO service (mid, title) VALUES (1, 'UI service')");
        ui(() -> {
            IPNServiceConfigServiceLink tab = tab(IPNServiceConfigServiceLink.class);
            BGTable table = get(tab, "table");
            ServiceLinkEditor editor = get(tab, "editor");

            // A plan is created from the title typed in planTf and must become the selection of
            // planCb, which its id shows.
            text(tab, "planTf", "UI plan");
            click(tab, "Создать");
            String plan = value("SELECT id FROM ipn_service_link_plan_1 WHERE title='UI plan'");
            assertEquals(plan, ClientUtils.getIDFromComboBox((JComboBox)get(tab, "planCb")));

            tab.newItem();
            // A link at position 5 to the service is saved into the selected plan, read back as '5
            // ' followed by the plan id.
            text(editor, "rulePos_TF", "5");
            ClientUtils.setComboBoxSelection((JComboBox)get(editor, "service_CB"), value("SELECT id FROM service WHERE mid=1"));
            ClientFixture.clickRow(editor, "OK");
            flush();
            assertEquals("5 " + plan, value("SELECT concat(pos, ' ', plan_id) FROM ipn_service_1"));
            // Column 3 holds the service title, and the table must list only this link.
            assertEquals(Arrays.asList("UI service"), column(table, 3));

            select(table, 3, "UI service");
            tab.editItem();
            // Editing reloads the position before a comment is added and saved.
            assertEquals("5", ((JTextComponent)get(editor, "rulePos_TF")).getText());
            text(editor, "comment_TA", "UI link");
            ClientFixture.clickRow(editor, "OK");
            flush();
            assertEquals("UI link", value("SELECT comment FROM ipn_service_1"));

            select(table, 3, "UI service");
            tab.deleteItem();
            assertNull(value("SELECT id FROM ipn_service_1"));

            // The plan is renamed from the text in planTf and then deleted, leaving no plan row at
            // all.
            text(tab, "planTf", "UI plan 2");
            click(tab, "Переименовать");
            assertEquals("UI plan 2", value("SELECT title FROM ipn_service_link_plan_1 WHERE id=" + plan));
            click(tab, "Удалить");
            assertNull(value("SELECT id FROM ipn_service_link_plan_1"));
        });
    }

    @Test
    public void gates()
        throws Exception
    {
        // Gates, gate addresses, contract ports and contract rules are emptied; contract 903 is
        // made again and a gate type is added with a config line.
        sql("DELETE FROM ipn_gate_1", "DELETE FROM ipn_gate_address_1", "DELETE FROM ipn_gate_contract_port_1", "DELETE FROM ipn_user_gate_1",
            "DELETE FROM contract WHERE id=903", "INSERT INTO contract (id, title) VALUES (903, 'UI-903')",
            "INSERT INTO ipn_gate_type_1 (title, comment, config, rule, script) VALUES ('UI gate type', '', 'x=1', '', '')");
        // The gate type, city and street ids are each read as the largest id right after their
        // insert.
        String gtid = value("SELECT max(id) FROM ipn_gate_type_1");
        sql("INSERT INTO address_city (title) VALUES ('UI city')");
        String city = value("SELECT max(id) FROM address_city");
        sql("INSERT INTO address_street (cityid, title) VALUES (" + city + ", 'UI street')");
        String street = value("SELECT max(id) FROM address_street");
        // House 12 with fraction 'a' is the house that the text '12/a' typed in houseField later
        // has to match.
        sql("INSERT INTO address_house (streetid, house, frac) VALUES (" + street + ", 12, 'a')");
        ui(() -> {
            IPNServiceConfigGates tab = tab(IPNServiceConfigGates.class);
            JTreeTable tree = get(tab, "tree");
            GateEditor editor = get(tab, "gateEditor");
            // A new item with only a host, made with nothing selected, is stored as a folder: type
            // 0 under parent 0.
            tab.newItem();
            text(editor, "host", "UI folder");
            ClientFixture.clickRow(editor, "OK");
            String folder = value("SELECT id FROM ipn_gate_1 WHERE host='UI folder' AND type=0 AND parent_id=0");

            select(tree, 0, "UI folder");
            tab.newItem();
            text(editor, "host", "10.5.0.1");
            text(editor, "power", "23");
            ClientUtils.setComboBoxSelection((JComboBox)get(editor, "type_CB"), gtid);
            ClientFixture.clickRow(editor, "OK");
            String gate = value("SELECT id FROM ipn_gate_1 WHERE host='10.5.0.1' AND type=" + gtid + " AND parent_id=" + folder);
            assertTrue(column(tree, 0).contains("10.5.0.1:23"));

            // the filter keeps the matching gates and their folders
            GateFilterPanel filter = get(tab, "gateFilter");
            text(filter, "host", "10.5.0.");
            tab.setData();
            // A match keeps the root 'Шлюзы', the folder and the gate in tree order; a host prefix
            // that matches nothing leaves only the root.
            assertEquals(Arrays.asList("Шлюзы", "UI folder", "10.5.0.1:23"), column(tree, 0));
            text(filter, "host", "10.4.");
            tab.setData();
            assertEquals(Arrays.asList("Шлюзы"), column(tree, 0));
            // The filter is cleared and the tree reloaded so that the later selections can see
            // every gate again.
            text(filter, "host", "");
            tab.setData();

            select(tree, 0, "10.5.0.1:23");
            tab.editItem();
            assertEquals("10.5.0.1", ((JTextField)get(editor, "host")).getText());
            text(editor, "comment_TA", "UI comment");
            ClientUtils.setComboBoxSelection((JComboBox)get(editor, "cityComboBox"), city);
            ClientUtils.setComboBoxSelection((JComboBox)get(editor, "streetComboBox"), street);
            text(editor, "houseField", "12/a");
            ClientFixture.clickRow(editor, "OK");
            assertEquals("UI comment", value("SELECT comment FROM ipn_gate_1 WHERE id=" + gate));
            // The address saved for the gate must be the house made above, found from the chosen
            // street and the '12/a' text.
            assertEquals(value("SELECT id FROM address_house WHERE streetid=" + street), value("SELECT hid FROM ipn_gate_address_1 WHERE gid=" + gate));

            // the gate's port and contract monitors
            sql("INSERT INTO ipn_gate_contract_port_1 (cid, gid, port) VALUES (903, " + gate + ", 7)",
                "INSERT INTO ipn_user_gate_1 (cid, fwid, rule_txt, rtid) VALUES (903, " + gate + ", '', 0)");
            select(tree, 0, "10.5.0.1:23");
            click(tree.getComponentPopupMenu(), "Мониторинг портов");
            BGTableModel<?> ports = get(get(tab, "portPanel"), "model");
            // The port monitor's first row must hold port 7 and the contract title.
            assertEquals("7 UI-903", ports.getValueAt(0, 0) + " " + ports.getValueAt(0, 1));
            click(tree.getComponentPopupMenu(), "Договоры");
            assertEquals("UI-903", ((BGTableModel<?>)get(get(tab, "contractPanel"), "model")).getValueAt(0, 0));

            // cut and pasted to the top
            select(tree, 0, "10.5.0.1:23");
            click(tree.getComponentPopupMenu(), "Вырезать");
            // The selection is cleared before the paste, so the gate moves to the top, parent_id
            // 0.
            tree.clearSelection();
            click(tree.getComponentPopupMenu(), "Вставить");
            assertEquals("0", value("SELECT parent_id FROM ipn_gate_1 WHERE id=" + gate));

            // a gate with contract rules stays
            select(tree, 0, "10.5.0.1:23");
            tab.deleteItem();
            // The first delete asks for confirmation and is then refused while a contract rule
            // names the gate; once that rule is removed, the second delete goes through.
            assertEquals(Arrays.asList("Удалить шлюз?", "Шлюз используется в договорах."), messages());
            sql("DELETE FROM ipn_user_gate_1");
            tab.deleteItem();
            assertNull(value("SELECT id FROM ipn_gate_1 WHERE id=" + gate));
            assertFalse(column(tree, 0).contains("10.5.0.1:23"));
        });
    }
}
