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

import java.util.Arrays;
import java.util.Collections;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BSHEditor;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ActionServiceConfigBase;
import seltevo.billing.module.services.ipn.editor.RuleTypeEditorPanel;

/**
 * The module settings window as the shell opens it: each tab's list, new, edit and delete against
 * the in-process server.
 */
public class ServiceConfigTest
{
    private static ActionServiceConfigBase config;

    @BeforeClass
    public static void open()
        throws Exception
    {
        ClientFixture.start();
        sql("DELETE FROM ipn_gate_type_1", "DELETE FROM ipn_gate_rule_1", "DELETE FROM ipn_rule_type_1",
            "DELETE FROM ipn_rule_pattern_1", "DELETE FROM ipn_zone_1", "DELETE FROM run_task");
        ui(() -> config = ClientFixture.shell.openServiceConfig());
    }

    @Before
    public void clear()
    {
        messages();
    }

    /** Selects the settings tab of the class (loading it as the window does). */
    private static <T> T tab(Class<T> type)
    {
        for (int i = 0; i < config.getTabs().getTabCount(); i++)
        {
            if (type.isInstance(config.getTabs().getComponentAt(i)))
            {
                config.getTabs().setSelectedIndex(i);
                return type.cast(config.getTabs().getComponentAt(i));
            }
        }
        throw new AssertionError(type.getName());
    }

    private static void text(Object panel, String field, String text)
        throws Exception
    {
        ((JTextComponent)get(panel, field)).setText(text);
    }

    @Test
    public void gateTypes()
        throws Exception
    {
        ui(() -> {
            sql("INSERT INTO ipn_rule_type_1 (title, comment, data) VALUES ('UI rule', '', '')");
            String rtid = value("SELECT id FROM ipn_rule_type_1 WHERE title='UI rule'");
            IPNServiceConfigGateTypes tab = tab(IPNServiceConfigGateTypes.class);
            BGTable table = get(tab, "table");

            tab.newItem();
            click(tab, "Сохранить");
            assertEquals(Arrays.asList("Введите название!"), messages());

            text(tab, "title_TF", "UI type");
            text(tab, "config", "user_rule.editor.class=x");
            ClientUtils.setComboBoxSelection((JComboBox)get(tab, "ruleTypeCmb"), rtid);
            click(get(tab, "ruleTypeToolBar"), "newItem");
            System.err.println("LIST " + ((JList)get(tab, "ruleTypeList")).getModel().getSize()+" "+((JComboBox)get(tab, "ruleTypeCmb")).getItemCount()+" "+rtid);
            ((BSHEditor)get(tab, "script")).setText("if ( {");
            click(tab, "Сохранить и закрыть");
            // the invalid script is reported, and saved after the user agrees
            assertTrue(messages().get(0).endsWith("Сохранить скрипт?"));
            String id = value("SELECT id FROM ipn_gate_type_1 WHERE title='UI type'");
            assertEquals("if ( {", value("SELECT script FROM ipn_gate_type_1 WHERE id=" + id));
            assertEquals(rtid, value("SELECT rtid FROM ipn_gate_rule_1 WHERE gtid=" + id));
            assertTrue(column(table, 1).contains("UI type"));

            select(table, 1, "UI type");
            tab.editItem();
            assertEquals("UI rule", ((JList)get(tab, "ruleTypeList")).getModel().getElementAt(0).toString());
            assertEquals("user_rule.editor.class=x", ((JTextComponent)get(tab, "config")).getText());
            text(tab, "title_TF", "UI type 2");
            ((BSHEditor)get(tab, "script")).setText("int a = 1;");
            click(tab, "Сохранить и закрыть");
            assertEquals(Collections.emptyList(), messages());
            assertEquals("UI type 2", value("SELECT title FROM ipn_gate_type_1 WHERE id=" + id));

            select(table, 1, "UI type 2");
            tab.deleteItem();
            assertNull(value("SELECT id FROM ipn_gate_type_1 WHERE id=" + id));
            assertFalse(column(table, 1).contains("UI type 2"));
        });
    }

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
                assertEquals("UI rule type 2", value("SELECT title FROM ipn_rule_type_1 WHERE id=" + id));

            select(table, 1, "UI rule type 2");
            tab.deleteItem();
            assertNull(value("SELECT id FROM ipn_rule_type_1 WHERE id=" + id));
            assertFalse(column(table, 1).contains("UI rule type 2"));
        });
    }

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
            assertEquals("line 1\nline 2", ((JTextComponent)get(editor, "patternRule")).getText().trim());
            text(editor, "patternName", "UI pattern 2");
            click(editor, "OK");
            flush();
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
            tab(IPNServiceConfigZones.class);
            ZoneEditor editor = get(tab(IPNServiceConfigZones.class), "zoneEditor");
            BGTable table = get(editor, "table");

            editor.newItem();
            click(editor, "OK");
            assertEquals(1, messages().size());
            assertNull(value("SELECT id FROM ipn_zone_1"));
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
            System.err.println("ZONES " + column(table, 1));
            assertEquals(0, table.getRowCount());
        });
    }

    @Test
    public void recalculate()
        throws Exception
    {
        ui(() -> {
            IPNServiceConfigRecalculate tab = tab(IPNServiceConfigRecalculate.class);
            click(tab, "Запуск");
            assertEquals(Arrays.asList("Укажите почтовый ящик!"), messages());
            assertNull(value("SELECT id FROM run_task"));

            text(tab, "protoEmail_TF", "admin@localhost");
            click(tab, "Запуск");
            assertEquals(1, messages().size());
            assertTrue(value("SELECT data FROM run_task").contains("admin@localhost"));
        });
    }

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
            panel.setData();
            assertTrue(menu.isVisible());
            sql("DELETE FROM source WHERE mid=1");
        });
    }
}
