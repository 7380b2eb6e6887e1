/*
 * Panel for choosing one gate for a contract. setData loads the gate tree using the action name
 * passed to the constructor, and OK or a double click checks the choice before telling listeners.
 * Registered ActionListeners get "ok" only for a valid gate and "cancel" from the Cancel button.
 * They then read the choice through getGateId, getGateTypeId and getRuleId. A subclass can add a
 * panel under the tree by overriding getAdditionalPanel.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.tree.JTreeTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Выбор шлюза для договора. Дерево шлюзов загружается действием, имя которого передано в
 * конструктор; шлюзы, уже занятые договором, помечены.
 */
public class GateSelectPanel extends BGPanel
{
    private String actionName;
    protected GateTreeTableModel<GateTreeTableNode> model = new GateTreeTableModel<GateTreeTableNode>();
    private JTreeTable tree = new JTreeTable(model);
    private transient Vector<ActionListener> actionListeners = new Vector<ActionListener>();

    public GateSelectPanel(String actionName)
    {
        this.actionName = actionName;
        ((GateTreeTableNode)model.getRoot()).setHost("Шлюзы");
        setLayout(new GridBagLayout());
        setBorder(new BGTitleBorder(" Выбор шлюза "));

        add(new JScrollPane(tree), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        // getAdditionalPanel is called from the constructor, so an override runs before the
        // subclass's own fields are initialized.
        JPanel additional = getAdditionalPanel();
        if (additional != null)
            add(additional, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        BGButtonPanelOkCancel controlPanel = new BGButtonPanelOkCancel();
        controlPanel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Any command other than "ok" is passed on as "cancel".
                if ("ok".equals(e.getActionCommand()))
                    okPressed();
                else
                    fireActionPerformed(new ActionEvent(GateSelectPanel.this, 0, "cancel"));
            }
        });
        add(controlPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        tree.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                    okPressed();
            }
        });
    }

    protected JPanel getAdditionalPanel()
    {
        return null;
    }

    public void setData()
    {
        Request request = new Request();
        request.setModule(module);
        request.setModuleID(mid);
        request.setContractID(cid);
        request.setAction(actionName);
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
        {
            // No id is given and select is true, so the model selects again the node that was
            // selected before the reload.
            model.load(XMLUtils.getElement((Node)XMLUtils.getNode(doc, "table"), "data"), null, true);
            tree.updateUI();
        }
    }

    /**
     * Only a gate (not a folder) that the contract does not use yet can be chosen.
     */
    protected void okPressed()
    {
        GateTreeTableNode node = model.getSelectedNode();
        // Type id 0 marks a folder, the same id the filter panel lists for folders. Selecting
        // nothing or a folder shows an error and sends no event.
        if (node == null || node.getTypeId() == 0)
        {
            JOptionPane.showMessageDialog(this, "Выберите шлюз", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The used flag comes from the is_used attribute the server sends with each row.
        if (node.isUsed())
        {
            JOptionPane.showMessageDialog(this, "Этот шлюз уже используется договором", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }
        fireActionPerformed(new ActionEvent(this, 0, "ok"));
    }

    public String getGateId()
    {
        GateTreeTableNode node = model.getSelectedNode();
        // Returns the node's numeric id as text, which is 0 when the server row had no id or a
        // non-numeric one.
        return node == null ? null : String.valueOf(node.id);
    }

    public String getGateTypeId()
    {
        GateTreeTableNode node = model.getSelectedNode();
        return node == null ? null : String.valueOf(node.getTypeId());
    }

    /** A gate chosen here gets a new rule. */
    public String getRuleId()
    {
        // Returns "0" for every selection; the method is public and not final, so a subclass can
        // return another id.
        return "0";
    }

    public void addActionListener(ActionListener l)
    {
        // A listener added twice is kept once.
        if (!actionListeners.contains(l))
            actionListeners.add(l);
    }

    protected void fireActionPerformed(ActionEvent e)
    {
        // Listeners are called on a copy of the list, so a listener may add or remove listeners
        // during dispatch.
        for (ActionListener l : new Vector<ActionListener>(actionListeners))
            l.actionPerformed(e);
    }
}
