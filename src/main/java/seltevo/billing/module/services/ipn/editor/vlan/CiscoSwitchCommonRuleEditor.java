/*
 * Builds a contract rule editor for a VLAN gate with three parts: a rule panel across the top, a
 * tabbed area whose CISCO tab shows the VLAN number and generated command text read-only, and a
 * tree panel on the right. setData first asks the server for the parent of the current gate, then
 * loads the tree and base data, then fetches the VLAN for that parent gate and the contract.
 * updateCommands regenerates the CISCO text from the selected rule type, the parent gate type and
 * the tree's rule, and runs on every mouse release over the tree. parentId and parentTypeId are
 * shared state that stays -1 until the server returns a parent, and while parentId is -1 no
 * command text is generated.
 */
package seltevo.billing.module.services.ipn.editor.vlan;

import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ipn.editor.ManadContractRuleEditor;
import seltevo.billing.module.services.ipn.editor.TreePanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class CiscoSwitchCommonRuleEditor extends ManadContractRuleEditor {
    /**
     * Display-only text area for the generated commands; updateCommands passes it to
     * updateCommandText to be filled.
     */
    protected JTextArea ruleCISCO;
    protected BGTextField vlan;
    /**
     * Stays -1 until initParentGate gets a non-empty gid; updateCommands generates nothing while
     * it is -1, and setData sends it as the gateId of the GetVlan request.
     */
    protected int parentId = -1;
    protected int parentTypeId = -1;

    @Override
    protected void initControlPanel() {
        ruleCISCO = new JTextArea();
        vlan = new BGTextField();

        JPanel topPanel = createRulePanel();
        // Row 0 holds the rule panel across both columns; row 1 splits the tabs (weight 0.8) and
        // the tree (weight 0.2).
        controlPanel.add(topPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));

        JTabbedPane tabbedPane = new JTabbedPane();
        // The CISCO tab is added first, so any tabs from addSwitchTabs come after it.
        addCiscoTab(tabbedPane);
        addSwitchTabs(tabbedPane);

        treeScroll = new TreePanel(this);
        treeScroll.setMinimumSize(new Dimension(100, 100));
        treeScroll.setPreferredSize(new Dimension(300, 100));
        // Selecting in the tree changes its rule, so the command text is rebuilt on mouse release.
        treeScroll.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                updateCommands();
            }
        });

        controlPanel.add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 0.8, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));
        controlPanel.add(treeScroll, new GridBagConstraints(1, 1, 1, 1, 0.2, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * Empty hook: this class adds no tabs beyond CISCO, and subclasses can add theirs here.
     */
    protected void addSwitchTabs(JTabbedPane tabbedPane) {
    }

    protected void addCiscoTab(JTabbedPane tabbedPane) {
        JPanel panel = new JPanel();
        panel.setBorder(new BGTitleBorder(" Правило "));
        panel.setLayout(new GridBagLayout());

        panel.add(new JLabel("Номер vlan"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));

        panel.add(vlan, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0), 0, 0));
        // The VLAN number is filled only from the server in setData, so the field is both
        // non-editable and disabled.
        vlan.setEditable(false);
        vlan.setEnabled(false);

        JScrollPane scroll = new JScrollPane(ruleCISCO);
        panel.add(scroll, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));
        ruleCISCO.setEditable(false);
        ruleCISCO.setEnabled(false);

        tabbedPane.add(panel, "CISCO");

    }

    @Override
    public void setData() {
        // initParentGate must run before the GetVlan request below, which sends parentId rather
        // than this editor's own gate id.
        initParentGate();
        treeScroll.setData();
        super.setData();
        Request req = new Request();
        req.setModule(module);
        req.setAction("GetVlan");
        req.setModuleID(mid);
        // When no parent was found this sends -1, and the vid is only set if the server reports a
        // good status.
        req.setAttribute("gateId", parentId);
        req.setAttribute("cid", cid);
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(this, doc)) {
            Element vlan = XMLUtils.getElement(doc, "vlan");
            this.vlan.setText(vlan.getAttribute("vid"));
        }
        // super.setData refills the rule type combo with the user-defined entry at index 0 on
        // every call; this editor drops that entry.
        ruleType_CB.removeItemAt(0);
    }

    /**
     * Asks the server for the parent of gateId. Each id is updated only when its attribute is
     * non-empty, so with no parent element or empty attributes the earlier values (initially -1)
     * remain.
     */
    protected void initParentGate() {
        Request req = new Request();
        req.setModule(module);
        req.setAction("GetParentGate");
        req.setModuleID(mid);
        req.setAttribute("gid", gateId);
        Document doc = getDocument(req);
        Element parent = null;
        if (ClientUtils.checkStatus(this, doc)) {
            parent = XMLUtils.getElement(doc, "parent");
        }
        if (parent != null) {
            if (!Utils.isEmptyString(parent.getAttribute("gid"))) {
                parentId = Integer.valueOf(parent.getAttribute("gid"));
            }
            if (!Utils.isEmptyString(parent.getAttribute("gtid"))) {
                parentTypeId = Integer.valueOf(parent.getAttribute("gtid"));
            }
        }
    }

    @Override
    protected void updateCommands() {
        String ruleType = ClientUtils.getIDFromComboBox(ruleType_CB);
        // A null or "0" rule type, or no known parent, leaves the text unchanged. For example,
        // rule type "3" with parentTypeId 5 sends "3", "5" and the tree's rule to
        // CiscoVlanGenerateRule.
        if (ruleType != null && !ruleType.equals("0") && parentId != -1) {
            updateCommandText("CiscoVlanGenerateRule", ruleCISCO, ruleType, String.valueOf(parentTypeId), treeScroll.getRule());
        }
        // Runs whether or not the text was regenerated.
        updateUI();
    }

    @Override
    protected void stopEdit(boolean save) {
        // The save flag is ignored; both OK and Cancel only return to the contract's gate list.
        contractGates.showGates();
    }

    /**
     * Identity hook: returns the rule data unchanged before it reaches the tree, and subclasses
     * may transform it here.
     */
    protected String getIPs(String data) {
        return data;
    }

    @Override
    public void init(JFrame frame, String module, int mid) {
        super.init(frame, module, mid);
        // The tree panel makes its own requests, so it gets the same frame, module and module id
        // as the editor.
        treeScroll.init(frame, module, mid);
    }

    @Override
    public void setContractId(int id) {
        super.setContractId(id);
        treeScroll.setContractId(id);
    }

    @Override
    protected void setDataToTreeView() {
        // Rule data goes through getIPs before the tree panel displays it.
        treeScroll.setRule(getIPs(ruleData));
    }
}
