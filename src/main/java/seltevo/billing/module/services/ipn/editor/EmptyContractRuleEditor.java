/*
 * Shows a placeholder for gates that have no rule editor, with OK and Cancel buttons below it. OK
 * sends UpdateEmptyContractRule with the rule id, the contract and the gate but no rule text, then
 * refreshes the gate list if the server reports success. Cancel refreshes the list directly
 * without contacting the server.
 */
package seltevo.billing.module.services.ipn.editor;

import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Редактор контрактных правил для шлюзов с типом empty
 */
public class EmptyContractRuleEditor
    extends ContractRuleEditorPanel
{
    public EmptyContractRuleEditor()
    {
        jbInit();
    }

    private void jbInit()
    {
        this.setLayout(new GridBagLayout());

        JPanel labelPanel = new JPanel();
        // The empty panels above and below the label share the vertical weight with it, which
        // keeps the label in the middle.
        this.add(new JPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
        JLabel noEditorLabel = new JLabel("Шлюз без редактора");
        noEditorLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.add(noEditorLabel, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
        this.add(new JPanel(), new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));



        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        // Spans two grid columns, unlike the single-column rows above it.
        this.add(okCancel, new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        okCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                stopEdit(e.getActionCommand().equals("ok"));
            }
        });
    }

    /**
     * If the status check fails, showGates is not called. contractGates must be set before either
     * branch runs.
     */
    protected void stopEdit(boolean save)
    {
        if(save)
        {
            Request req = new Request();
            req.setModule(module);
            req.setAction("UpdateEmptyContractRule");
            req.setModuleID(mid);

            req.setAttribute("id", id);
            req.setContractID(cid);

            req.setAttribute("fwid", gateId);

            Document doc = getDocument(req);

            if(ClientUtils.checkStatus(this, doc))
            {
                contractGates.showGates();
            }
        }
        else
        {
            contractGates.showGates();
        }
    }


}
