/*
 * Edits a contract rule made of a set of interfaces. setData loads the interfaces offered for the
 * gate and, for a stored rule, selects its saved values. The OK/Cancel buttons route to stopEdit.
 * Saving sends the selected values as the rule text with rule type "0" and returns to the gates
 * view only when the server reports success; cancelling returns at once.
 */
package seltevo.billing.module.services.ipn.editor;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class SwitchContractRuleEditor extends ContractRuleEditorPanel
{
    /**
     * Interfaces offered by the server for the current gate; the values selected here are the rule
     * body that stopEdit sends.
     */
    private BGControlPanelListSelect ifaceList = new BGControlPanelListSelect();

    public SwitchContractRuleEditor()
    {
        jbInit();
    }

    private void jbInit()
    {
        setLayout(new GridBagLayout());

        add(new JLabel("Интерфейсы"), new GridBagConstraints(0, 0, 1, 1, 0, 0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        add(ifaceList, new GridBagConstraints(0, 1, 1, 1, 1, 1
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        add(okCancel, new GridBagConstraints(0, 2, 2, 1, 1, 0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        // The button panel's action command picks the branch: "ok" saves, and any other command
        // cancels without a request.
        okCancel.addActionListener(
                new ActionListener(){
                    public void actionPerformed(ActionEvent e)
                    {
                        stopEdit(e.getActionCommand().equals("ok"));
                    }
                });
    }

    public void setData()
    {
        Request req = new Request();
        req.setModule(module);
        req.setAction("FreeIfaceList");
        req.setModuleID(mid);
        req.setAttribute("gate", gateId);
        req.setContractID(cid);

        // When the status check fails the list keeps whatever it held before, and the rule lookup
        // below still runs.
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(this, doc))
            ClientUtils.buildList(ifaceList.getList(), XMLUtils.getElement(doc, "list"));

        // An id of "0" means there is no stored rule, so no GetContractRule request is made and
        // the selection is cleared with an empty value string.
        if (!"0".equals(id))
        {
            req = new Request();
            req.setModule(module);
            req.setAction("GetContractRule");
            req.setModuleID(mid);
            req.setAttribute("id", id);
            req.setContractID(cid);

            doc = getDocument(req);
            if (ClientUtils.checkStatus(this, doc))
            {
                Element rule = XMLUtils.getElement(doc, "rule");
                // The rule element's lines are joined into one string, which setListValues turns
                // into selected entries of the list loaded above.
                String data = ClientUtils.linesToString(rule);
                ifaceList.setListValues(data);
            }
        }
        else
            ifaceList.setListValues("");
    }

    private void stopEdit(boolean save)
    {
        if (save)
        {
            Request req = new Request();
            req.setModule(module);
            req.setAction("UpdateContractRule");
            req.setModuleID(mid);
            req.setAttribute("id", id);
            req.setContractID(cid);
            req.setAttribute("fwid", gateId);
            // This editor always sends rule type "0"; fwid carries the gate id.
            req.setAttribute("rtid", "0");
            req.setAttribute("rule", ifaceList.getListValues());
            // On a failed status the editor stays open so the user can retry or cancel; only
            // success returns to the gates view.
            if (ClientUtils.checkStatus(this, getDocument(req)))
                contractGates.showGates();
        }
        else
            contractGates.showGates();
    }
}
