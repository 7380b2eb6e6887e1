// Stand-in for the host client's contract-card module panel base.
package seltevo.billing.module.services;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

public class ServicePanel extends BGPanel implements ActionListener
{
    protected int objectId = -1;
    protected boolean fl = false;

    /** The module name is the last part of the panel's package (...services.<module>). */
    public void init(JFrame frame, int cid, int mid)
    {
        String pkg = getClass().getPackage().getName();
        String marker = "services.";
        String name = pkg.substring(pkg.indexOf(marker) + marker.length());
        init(frame, name.contains(".") ? name.substring(0, name.indexOf('.')) : name, mid);
        this.cid = cid;
    }

    public void init(JFrame frame, int cid, int mid, int objectId)
    {
        this.objectId = objectId;
        init(frame, cid, mid);
    }

    protected byte[] getBytes(Request request)
    {
        return TransferManager.getBytes(request, this);
    }

    /**
     * The contract's objects (all objects with showAll) from the contract module, after "----" (0).
     */
    protected void buildObjectCombo(JComboBox combo, boolean showAll, String selectedId)
    {
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ContractObjectList");
        request.setContractID(showAll ? 0 : cid);
        Document doc = getDocument(request);
        boolean ok = "ok".equals(doc.getDocumentElement().getAttribute("status"));
        DefaultComboBoxModel model = ClientUtils.buildComboBox(ok ? doc.getElementsByTagName("list").item(0) : null, null);
        model.insertElementAt(new ComboBoxItem("0", "----"), 0);
        combo.setModel(model);
        if (!ClientUtils.setComboBoxSelection(combo, selectedId))
            combo.setSelectedIndex(0);
    }

    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        if ("newItem".equals(command))
            newItem();
        else if ("editItem".equals(command))
            editItem();
        else if ("deleteItem".equals(command))
            deleteItem();
    }
}
