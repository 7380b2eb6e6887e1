/*
 * Opens contract cards 901 and 902 once for the class and drives the module tab's editors through
 * their widgets: address ranges and nets, gate rules through each gate type's editor, VLANs and
 * ports. Each action is checked against the table rows it writes. open empties the module's range,
 * source and interface tables, makes one source with interface 7 in a new zone and opens both
 * cards inside ui; clear drops messages before each test. Gate tests start with cleanGates and
 * build their data with gate, whose {gid, gtid, rtid} result drives the lookups. The cards and
 * ifaces are static, so tests share them along with any rows earlier tests leave.
 */
package seltevo.billing.module.services.ipn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static seltevo.billing.module.services.ipn.ClientFixture.click;
import static seltevo.billing.module.services.ipn.ClientFixture.column;
import static seltevo.billing.module.services.ipn.ClientFixture.get;
import static seltevo.billing.module.services.ipn.ClientFixture.messages;
import static seltevo.billing.module.services.ipn.ClientFixture.select;
import static seltevo.billing.module.services.ipn.ClientFixture.ui;
import static seltevo.billing.server.ipn.ServerFixture.id;
import static seltevo.billing.server.ipn.ServerFixture.sql;
import static seltevo.billing.server.ipn.ServerFixture.value;

import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.modules.ipn.client.contract.ContractPortEditor;
import ru.seltevo.bgbilling.modules.ipn.client.contract.ContractPortPanel;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.table.BGTableModel;
import seltevo.billing.common.IPUtils;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ipn.editor.ContractRuleEditorPanel;
import seltevo.billing.module.services.ipn.editor.ManadContractRuleEditor;

/**
 * The contract card's module tab (ServicePropertiesPanel) as the shell opens it for contracts 901
 * and 902: addresses and nets, gate rules through each gate type's editor, VLANs and ports.
 */
public class ContractPanelTest
{
    /**
     * Opened once in open and shared by all tests; card902 is the second contract for the address
     * conflict and the move.
     */
    private static ServicePropertiesPanel card901;
    private static ServicePropertiesPanel card902;
    /**
     * Source id and interface number joined by an underscore, e.g. source 12 gives 12_7, the form
     * setIfaces takes and ipn_user_source_1 stores as two columns.
     */
    private static String ifaces;

    @BeforeClass
    public static void open()
        throws Exception
    {
        ClientFixture.start();
        // Whole tables are emptied rather than just the rows of 901 and 902, so single-row lookups
        // such as the one source with mid 1 can't hit stale data.
        sql("DELETE FROM contract WHERE id IN (901, 902)",
            "INSERT INTO contract (id, title) VALUES (901, 'UI-901'), (902, 'UI-902')",
            "DELETE FROM contract_object", "INSERT INTO contract_object (cid, title) VALUES (901, 'UI object')",
            "DELETE FROM ipn_user_range_1", "DELETE FROM ipn_user_source_1", "DELETE FROM ipn_iface_1",
            "DELETE FROM source WHERE mid=1", "INSERT INTO source (mid, source_type, title) VALUES (1, 1, 'UI src')",
            "INSERT INTO ipn_zone_1 (title) VALUES ('UI zone A')");
        int source = id("SELECT id FROM source WHERE mid=1");
        // The interface joins the zone just inserted, the highest id; the addresses test puts both
        // contracts' ranges on this interface.
        sql("INSERT INTO ipn_iface_1 (source_id, number, title, zone_id) VALUES (" + source + ", 7, 'eth7', "
            + id("SELECT max(id) FROM ipn_zone_1") + ")");
        ifaces = source + "_7";
        ui(() -> {
            card902 = (ServicePropertiesPanel)ClientFixture.shell.openContract(902);
            card901 = (ServicePropertiesPanel)ClientFixture.shell.openContract(901);
        });
    }

    @Before
    public void clear()
    {
        // Messages from the previous test are dropped, so the get(0) and get(1) checks see only
        // this test's messages.
        messages();
    }

    private static long ip(String ip)
    {
        // Turns dotted text into the long the range columns hold, so expectations can be compared
        // with query results as text.
        return IPUtils.convertStringIPtoLong(ip, 0);
    }

    /** Adds a range on the card through the range tab's editor card and its OK button. */
    private static void addRange(ServicePropertiesPanel card, String ip1, String ip2)
        throws Exception
    {
        ContractAddressesPanel panel = get(get(card, "addressEditor"), "rangePanel");
        // newItem prepares a blank editor, which the private getAddressEditor then returns through
        // call.
        panel.newItem();
        AddressEditor editor = (AddressEditor)ClientFixture.call(panel, "getAddressEditor");
        AdressPanel address = get(editor, "addressPanel");
        address.setIPValue1(ip(ip1));
        address.setIPValue2(ip(ip2));
        ((RangeIfacePanel)get(editor, "ifacePanel")).setIfaces(ifaces);
        ClientFixture.clickRow(editor.getParent(), "OK");
    }

    @Test
    public void addresses()
        throws Exception
    {
        ui(() -> {
            ContractAddressesPanel panel = get(get(card901, "addressEditor"), "rangePanel");
            BGTable table = get(panel, "tableAddress");
            addRange(card901, "10.9.0.1", "10.9.0.4");
            assertEquals(String.valueOf(ip("10.9.0.1")), value("SELECT addr1 FROM ipn_user_range_1 WHERE cid=901"));
            // The binding row comes back as source and interface separated by a space, so the
            // underscore in ifaces is swapped for one.
            assertEquals(ifaces.replace('_', ' '), value("SELECT concat(source_id, ' ', iface) FROM ipn_user_source_1"));
            assertTrue(column(table, 1).get(0).contains("10.9.0.1"));

            // the same addresses on the same interface zone for another contract
            addRange(card902, "10.9.0.3", "10.9.0.3");
            assertTrue(messages().get(0).startsWith("Обнаружен конфликт адресов с договорами"));
            assertNull(value("SELECT id FROM ipn_user_range_1 WHERE cid=902"));

            select(table, 0, value("SELECT id FROM ipn_user_range_1 WHERE cid=901"));
            panel.editItem();
            AddressEditor editor = (AddressEditor)ClientFixture.call(panel, "getAddressEditor");
            assertEquals(ip("10.9.0.4"), ((AdressPanel)get(editor, "addressPanel")).getIPValue2());
            ((ru.seltevo.common.client.BGControlPanelTextArea)get(editor, "comment")).setText("UI comment");
            ((JComboBox)get(editor, "object_CB")).setSelectedIndex(1);
            ClientFixture.clickRow(editor.getParent(), "OK");
            assertEquals("UI comment", value("SELECT comment FROM ipn_user_range_1 WHERE cid=901"));
            // contract_object holds only the object inserted in open, so combo index 1 must store
            // that object's id.
            assertEquals(value("SELECT id FROM contract_object"), value("SELECT object_id FROM ipn_user_range_1 WHERE cid=901"));

            // moved to the other open contract
            select(table, 0, value("SELECT id FROM ipn_user_range_1 WHERE cid=901"));
            // netMove is reached through call; the move dialog it works with is then read from the
            // panel's addressMove field.
            ClientFixture.call(panel, "netMove");
            AddressMove move = get(panel, "addressMove");
            JList contracts = get(move, "contract");
            for (int i = 0; i < contracts.getModel().getSize(); i++)
            {
                // List items carry the contract id in their cid attribute; the item for 902
                // becomes the target.
                if ("902".equals(((ListItem)contracts.getModel().getElementAt(i)).getAttribute("cid")))
                    contracts.setSelectedIndex(i);
            }
            ClientFixture.clickRow(move.getParent(), "OK");
            assertEquals(String.valueOf(ip("10.9.0.1")), value("SELECT addr1 FROM ipn_user_range_1 WHERE cid=902"));

            ContractAddressesPanel panel902 = get(get(card902, "addressEditor"), "rangePanel");
            // Card 902's table was loaded before the move, so it is reloaded to show the moved row
            // before that row is selected and deleted.
            panel902.setData();
            BGTable table902 = get(panel902, "tableAddress");
            select(table902, 0, value("SELECT id FROM ipn_user_range_1 WHERE cid=902"));
            panel902.deleteItem();
            assertNull(value("SELECT id FROM ipn_user_range_1 WHERE cid=902"));
            assertEquals(0, table902.getRowCount());
        });
    }

    @Test
    public void nets()
        throws Exception
    {
        ui(() -> {
            ContractNetPanel panel = get(get(card901, "addressEditor"), "netPanel");
            BGTable table = get(panel, "tableAddress");
            panel.newItem();
            AddressEditor editor = (AddressEditor)ClientFixture.call(panel, "getAddressEditor");
            AdressNetPanel address = (AdressNetPanel)ClientFixture.call(editor, "getAddressPanel");
            address.setIPValue(ip("10.8.0.0"));
            address.setMask(30);
            ((RangeIfacePanel)get(editor, "ifacePanel")).setIfaces(ifaces);
            ClientFixture.clickRow(editor.getParent(), "OK");
            assertEquals(ip("10.8.0.3") + " 30", value("SELECT concat(addr2, ' ', mask) FROM ipn_user_range_1 WHERE cid=901"));
            assertTrue(column(table, 1).get(0).contains("10.8.0.0"));

            select(table, 0, value("SELECT id FROM ipn_user_range_1 WHERE cid=901"));
            panel.deleteItem();
            assertNull(value("SELECT id FROM ipn_user_range_1 WHERE cid=901"));
        });
    }

    /** A gate type whose rule editor is the class, one rule type on it, and a gate of the type: {gid, gtid, rtid}. */
    private static int[] gate(String editor, String typeConfig, String gateConfig, int parent)
        throws Exception
    {
        // The type's config sets user_rule.editor.class to the named class in the editor package,
        // with typeConfig's lines following after an escaped newline.
        sql("INSERT INTO ipn_gate_type_1 (title, comment, config, rule, script) VALUES ('UI " + editor + "', '', "
            + "'user_rule.editor.class=seltevo.billing.module.services.ipn.editor." + editor + "\\n" + typeConfig + "', '', '')");
        int gtid = id("SELECT max(id) FROM ipn_gate_type_1");
        sql("INSERT INTO ipn_rule_type_1 (title, comment, data) VALUES ('UI rt " + editor + "', '', 'rule {ip}')");
        int rtid = id("SELECT max(id) FROM ipn_rule_type_1");
        sql("INSERT INTO ipn_gate_rule_1 (gtid, rtid) VALUES (" + gtid + ", " + rtid + ")",
            "INSERT INTO ipn_gate_1 (parent_id, type, host, port, comment, config) VALUES (" + parent + ", " + gtid
            + ", '10.6.0." + gtid + "', 23, '', '" + gateConfig + "')");
        return new int[]{ id("SELECT max(id) FROM ipn_gate_1"), gtid, rtid };
    }

    private static void cleanGates()
        throws Exception
    {
        // Range rows are cleared as well because ruleEditors inserts its own ranges for 901, and
        // the Dlink checks expect exactly those.
        sql("DELETE FROM ipn_gate_1", "DELETE FROM ipn_gate_type_1", "DELETE FROM ipn_gate_rule_1",
            "DELETE FROM ipn_user_gate_1", "DELETE FROM ipn_user_gate_rule_log_1", "DELETE FROM ipn_gate_vlan_1",
            "DELETE FROM ipn_gate_contract_port_1", "DELETE FROM ipn_contract_status_1", "DELETE FROM ipn_user_range_1");
    }

    private static ContactGatePanel rulePanel()
        throws Exception
    {
        ((JTabbedPane)get(card901, "jTabbedPane")).setSelectedIndex(1);
        return get(get(card901, "gateEditor"), "rulePanel");
    }

    @Test
    public void gateRules()
        throws Exception
    {
        cleanGates();
        // A gate whose type uses an editor with a plain rule text area and no extra config.
        int[] g = gate("ManadContractRuleEditor", "", "", 0);
        ui(() -> {
            ContactGatePanel rules = rulePanel();
            // newItem on the card, with the gates tab showing, opens the gate selection, where the
            // gate is picked by its host text 10.6.0.<gtid>.
            card901.newItem();
            GateSelectPanel select = get(rules, "gateSelectPanel");
            select(get(select, "tree"), 0, "10.6.0." + g[1]);
            ClientFixture.clickRow(select, "OK");
            ManadContractRuleEditor editor = get(rules, "ruleEditor");
            ((JTextArea)get(editor, "rule_TA")).setText("UI manual rule");
            click(ClientFixture.find(editor, BGButtonPanelOkCancel.class), "OK");
            // A manual rule is stored with rtid 0, so the expected text ends in 0.
            assertEquals("UI manual rule 0", value("SELECT concat(rule_txt, ' ', rtid) FROM ipn_user_gate_1 WHERE cid=901 AND fwid=" + g[0]));
            JList gates = get(rules, "gatesList");
            assertEquals(1, gates.getModel().getSize());

            // the rule type changes: the rule and its history
            gates.setSelectedIndex(0);
            card901.editItem();
            editor = get(rules, "ruleEditor");
            assertEquals("UI manual rule", ((JTextArea)get(editor, "rule_TA")).getText());
            // The rule type combo is set to g[2], the type tied to this gate type in gate.
            ClientUtils.setComboBoxSelection((JComboBox)get(editor, "ruleType_CB"), String.valueOf(g[2]));
            click(ClientFixture.find(editor, BGButtonPanelOkCancel.class), "OK");
            assertEquals(String.valueOf(g[2]), value("SELECT rtid FROM ipn_user_gate_1 WHERE cid=901"));
            gates.setSelectedIndex(0);
            card901.editItem();
            BGTableModel<?> history = get(get(get(rules, "ruleEditor"), "ruleTypeHistoryPanel"), "model");
            // The history lists two rows: first the manual state's label, then the chosen type's
            // title.
            assertEquals(2, history.getRowCount());
            assertEquals("Пользовательское", history.getValueAt(0, 0));
            assertEquals("UI rt ManadContractRuleEditor", history.getValueAt(1, 0));

            // a rule is deleted only in the state "Удален"
            gates.setSelectedIndex(0);
            card901.deleteItem();
            // The refusal is the second message recorded in this test; the delete goes through
            // only after the status combo is set to 3.
            assertEquals("Разрешено удалять шлюзы только в состоянии \"Удален\"!", messages().get(1));
            ClientUtils.setComboBoxSelection((JComboBox)get(rules, "gateStatus"), "3");
            // Choosing status 3 stores it for contract 901 at once, with no separate save step.
            assertEquals("3", value("SELECT status FROM ipn_contract_status_1 WHERE cid=901"));
            gates.setSelectedIndex(0);
            card901.deleteItem();
            assertNull(value("SELECT id FROM ipn_user_gate_1 WHERE cid=901"));
            assertEquals(0, gates.getModel().getSize());
        });
    }

    /** Opens the gate's rule editor as the gate panel does (new rule unless ruleId is given). */
    private static ContractRuleEditorPanel edit(int[] g, String ruleId)
        throws Exception
    {
        ContactGatePanel rules = rulePanel();
        // Arguments are the rule id, the gate id and the gate type id as strings; "0" asks for a
        // new rule.
        rules.gateEdit(ruleId, String.valueOf(g[0]), String.valueOf(g[1]));
        return get(rules, "ruleEditor");
    }

    private static void ok(ContractRuleEditorPanel editor)
    {
        ClientFixture.clickRow(editor, "OK");
    }

    private static String saved(int[] g)
        throws Exception
    {
        return value("SELECT rule_txt FROM ipn_user_gate_1 WHERE cid=901 AND fwid=" + g[0]);
    }

    /** Every rule editor a gate type can name opens for a new rule of contract 901 and saves it. */
    @Test
    public void ruleEditors()
        throws Exception
    {
        cleanGates();
        sql("INSERT INTO ipn_user_range_1 (cid, object_id, addr1, addr2, port1, port2, date1, comment, plan_id, pers_plan_id, mask, resource_id) VALUES "
            + "(901, 0, " + ip("10.7.0.1") + ", " + ip("10.7.0.2") + ", 0, 65535, CURDATE(), '', 0, 0, -1, 0), "
            + "(901, 0, " + ip("10.7.0.5") + ", " + ip("10.7.0.5") + ", 0, 65535, CURDATE(), '', 0, 0, -1, 0)");
        ui(() -> {
            // These three editors are filled through the same rule_TA area; each gate also gets
            // VLAN 100 for 901 before its editor opens.
            for (String name : new String[]{ "ManadContractRuleEditor", "MikrotikContractRuleEditor", "vlan.CiscoVlanContactRuleEditor" })
            {
                int[] g = gate(name, "", "", 0);
                sql("INSERT INTO ipn_gate_vlan_1 (vid, gid, cid) VALUES (100, " + g[0] + ", 901)");
                ContractRuleEditorPanel editor = edit(g, "0");
                ((JTextArea)get(editor, "rule_TA")).setText("rule of " + name);
                ok(editor);
                assertEquals("rule of " + name, saved(g));
            }

            // The gate's config defines ACL 1 named UIACL; a first save without a chosen ACL is
            // refused.
            int[] g = gate("CiscoContractRuleEditor", "", "acl.1.name=UIACL", 0);
            ContractRuleEditorPanel editor = edit(g, "0");
            ((JTextArea)get(editor, "rule_TA")).setText("permit");
            ok(editor);
            assertEquals("Не выбран ACL!", messages().get(0));
            ClientUtils.setListSelection((JList)get(editor, "aclList"), "1");
            ok(editor);
            // Once ACL 1 is chosen, the text is saved with a $PARAMS$ACL:1 suffix after the rule.
            assertTrue(saved(g).startsWith("permit$PARAMS$ACL:1"));

            for (String name : new String[]{ "DlinkContractRuleEditor", "Dlink30xx35xxContractRuleEditor" })
            {
                g = gate(name, "", "", 0);
                editor = edit(g, "0");
                BGTable table = get(editor, "ipPortTable");
                assertEquals(Arrays.asList("10.7.0.1", "10.7.0.2", "10.7.0.5"), column(table, 0));
                table.setValueAt("5", 1, 1);
                ok(editor);
                // Only the row given a port is saved, as port colon address: port 5 on row 1 gives
                // 5:10.7.0.2.
                assertEquals("5:10.7.0.2", saved(g));
            }

            g = gate("EmptyContractRuleEditor", "", "", 0);
            ok(edit(g, "0"));
            assertEquals("empty", saved(g));

            // The type config lists eth1 and eth2 as interfaces; choosing eth2 saves just its
            // name.
            g = gate("SwitchContractRuleEditor", "iface.eth1=port 1\\niface.eth2=port 2", "", 0);
            editor = edit(g, "0");
            ((BGControlPanelListSelect)get(editor, "ifaceList")).setListValues("eth2");
            ok(editor);
            assertEquals("eth2", saved(g));

            g = gate("RadiusPPPoEContractRuleEditor", "vrf.1=UIVRF", "", 0);
            editor = edit(g, "0");
            ok(editor);
            assertEquals("Вы должны добавить хотя бы один реалм!", messages().get(0));
            ClientFixture.call(editor, "actionMapper", "newItem");
            ClientUtils.setComboBoxSelection((JComboBox)get(editor, "ipCb"), "10.7.0.5");
            ClientUtils.setComboBoxSelection((JComboBox)get(editor, "vrfCb"), "1");
            ClientFixture.clickRow(get(editor, "editPanel"), "OK");
            ((JTextField)get(editor, "loginTf")).setText("ui-login");
            ((JTextField)get(editor, "passwordTf")).setText("ui-pswd");
            ok(editor);
            assertEquals("ui-login\tui-pswd\t\t" + g[2] + ";1;10.7.0.5;", saved(g));

            // switch editors under a parent gate whose VLAN the contract has
            int[] parent = gate("vlan.CiscoVlanContactRuleEditor", "", "", 0);
            sql("INSERT INTO ipn_gate_vlan_1 (vid, gid, cid) VALUES (200, " + parent[0] + ", 901)");
            g = gate("vlan.CiscoSSHSwitchRuleEditor", "", "", parent[0]);
            editor = edit(g, "0");
            // The child gate's editor shows the VLAN the contract has on the parent gate, 200.
            assertEquals("200", ((JTextField)get(editor, "vlan")).getText());
            BGTable table = get(editor, "table");
            table.setValueAt("3", 0, 2);
            ok(editor);
            assertEquals("10.7.0.1:3#;", saved(g));

            // the common base of the switch editors opens a saved rule and leaves it as it is
            g = gate("vlan.CiscoSwitchCommonRuleEditor", "", "", parent[0]);
            sql("INSERT INTO ipn_user_gate_1 (cid, fwid, rule_txt, rtid) VALUES (901, " + g[0] + ", '" + ip("10.7.0.1") + ";', 0)");
            editor = edit(g, value("SELECT id FROM ipn_user_gate_1 WHERE fwid=" + g[0]));
            assertEquals("200", ((JTextField)get(editor, "vlan")).getText());
            ok(editor);
            assertEquals(ip("10.7.0.1") + ";", saved(g));
        });
    }

    /** The gates tab of card 901 with its sub-tab selected. */
    private static ContractGates gatesTab(int index)
        throws Exception
    {
        // Called for its side effect of selecting the card's gates tab; its return value is not
        // needed.
        rulePanel();
        ContractGates gates = get(card901, "gateEditor");
        ((JTabbedPane)get(gates, "pane")).setSelectedIndex(index);
        return gates;
    }

    @Test
    public void vlans()
        throws Exception
    {
        cleanGates();
        int[] g = gate("ManadContractRuleEditor", "", "", 0);
        ui(() -> {
            ContractVlanPanel panel = get(gatesTab(1), "vlanPanel");
            BGTable table = get(panel, "tableGates");
            card901.newItem();
            VlanGateSelectPanel select = get(panel, "editor");
            select(get(select, "tree"), 0, "10.6.0." + g[1]);
            ((JCheckBox)get(select, "vlanAvto")).doClick(0);
            ((JTextField)get(select, "vlanText")).setText("300");
            // Before OK the VLAN auto checkbox was clicked and 300 typed, and the stored vid must
            // be that number.
            ClientFixture.clickRow(select, "OK");
            assertEquals("300", value("SELECT vid FROM ipn_gate_vlan_1 WHERE cid=901 AND gid=" + g[0]));
            assertEquals(Arrays.asList("300"), column(table, 2));

            table.setRowSelectionInterval(0, 0);
            card901.editItem();
            ((JTextField)get(panel, "vlanText")).setText("301");
            ClientFixture.clickRow(get(panel, "vlanEditor"), "OK");
            assertEquals("301", value("SELECT vid FROM ipn_gate_vlan_1 WHERE cid=901"));

            table.setRowSelectionInterval(0, 0);
            card901.deleteItem();
            assertNull(value("SELECT vid FROM ipn_gate_vlan_1 WHERE cid=901"));
            assertEquals(0, table.getRowCount());
        });
    }

    @Test
    public void ports()
        throws Exception
    {
        cleanGates();
        int[] g = gate("ManadContractRuleEditor", "", "", 0);
        // A rule row links contract 901 to the gate before any port is added.
        sql("INSERT INTO ipn_user_gate_1 (cid, fwid, rule_txt, rtid) VALUES (901, " + g[0] + ", '', 0)");
        ui(() -> {
            ContractPortPanel panel = get(gatesTab(2), "portPanel");
            JTable table = get(panel, "table");
            card901.newItem();
            ContractPortEditor editor = get(panel, "portEditor");
            ((IntTextField)ClientFixture.find(editor, IntTextField.class)).setValue(2);
            ClientFixture.clickRow(editor, "OK");
            // After OK the gate holds ports 1 and 2 for 901 in ascending order, and column 1 of
            // the table shows the same list.
            assertEquals("1,2", value("SELECT group_concat(port ORDER BY port) FROM ipn_gate_contract_port_1 WHERE cid=901 AND gid=" + g[0]));
            assertEquals("1,2", table.getValueAt(0, 1));

            table.setRowSelectionInterval(0, 0);
            card901.editItem();
            ((JTextField)get(editor, "portField")).setText("5,6");
            ClientFixture.clickRow(editor, "OK");
            // Editing replaces the whole list, so only 5 and 6 remain.
            assertEquals("5,6", value("SELECT group_concat(port ORDER BY port) FROM ipn_gate_contract_port_1 WHERE cid=901"));

            table.setRowSelectionInterval(0, 0);
            card901.deleteItem();
            assertNull(value("SELECT port FROM ipn_gate_contract_port_1 WHERE cid=901"));
            assertEquals(0, table.getRowCount());
        });
    }
}
