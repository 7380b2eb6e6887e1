/*
 * Contract rule editor for a VLAN gate that builds its own layout: a control tab, a rule-type
 * history tab and an OK/Cancel bar underneath. It shows the VLAN number for the editor's own gate
 * and adds no parent gate lookup. Command generation is left to the base class, and this class
 * only supplies the server action name and the extra parentGid parameter. Both a change of rule
 * type and a mouse release over the tree call updateCommands.
 */
package seltevo.billing.module.services.ipn.editor.vlan;

import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ipn.editor.ManadContractRuleEditor;
import seltevo.billing.module.services.ipn.editor.TreePanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class CiscoVlanContactRuleEditor extends ManadContractRuleEditor {

    private BGTextField vlan_TF;

    @Override
    protected void jbInit() {
        // The whole layout is built here and replaces the base class's, with tabs in row 0 and
        // buttons in row 1.
        setLayout(new GridBagLayout());

        JTabbedPane pane = new JTabbedPane();
        JPanel controlPanel = new JPanel(new GridBagLayout());
        pane.add(controlPanel, "Управление");
        // ruleTypeHistoryPanel comes from the base class and gets its own tab next to the
        // controls.
        pane.add(ruleTypeHistoryPanel, "История изменения типов правил");
        add(pane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 5), 0, 0));

        JPanel topPanel = new JPanel(new GridBagLayout());
        JPanel parentTopPanel = createRulePanel();
        // topPanel row 0 holds the rule panel across two columns; row 1 holds the VLAN label and
        // field.
        topPanel.add(parentTopPanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0), 0, 0));
        topPanel.add(new JLabel("Номер vlan"),
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 5, 0, 0), 0, 0));

        controlPanel.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        vlan_TF = new BGTextField();
        topPanel.add(vlan_TF, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0), 0, 0));
        // Only editable is turned off here; the field is not disabled, unlike in the CISCO tab of
        // the common editor.
        vlan_TF.setEditable(false);


        treeScroll = new TreePanel(this);
        treeScroll.setMinimumSize(new Dimension(300, 100));
        treeScroll.setPreferredSize(new Dimension(400, 100));
        // The tree sits in column 1 and spans both rows, next to the top panel and the command
        // panel.
        controlPanel.add(treeScroll, new GridBagConstraints(1, 0, 1, 2, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 5), 0, 0));

        JPanel commandPanel = getCommandPanel();
        controlPanel.add(commandPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // Changing the rule type regenerates the command text at once.
        ruleType_CB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateCommands();
            }
        });
        treeScroll.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent e) {
                updateCommands();
            }
        });

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        add(okCancel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 5), 0, 0));
        okCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the "ok" command saves; any other command closes the editor without saving.
                stopEdit(e.getActionCommand().equals("ok"));
            }
        });
    }

    @Override
    public void setData() {
        // The VLAN number comes from this editor's own gateId, and it is fetched before the base
        // data loads.
        Request req = new Request();
        req.setModule(module);
        req.setAction("GetVlan");
        req.setModuleID(mid);
        req.setAttribute("gateId", gateId);
        req.setAttribute("cid", cid);
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(this, doc)) {
            Element vlan = XMLUtils.getElement(doc, "vlan");
            // If the status check fails, the field keeps its previous text.
            vlan_TF.setText(vlan.getAttribute("vid"));
        }
        super.setData();
    }

    @Override
    protected String getGenerateAction() {
        // The base class uses this name as the action of its command-generation request.
        return "CiscoVlanGenerateRule";
    }

    @Override
    protected void addGenerateParams(Request req) {
        // The editor's own gate is sent as parentGid; no separate parent lookup is made.
        req.setAttribute("parentGid", gateId);
    }
}
