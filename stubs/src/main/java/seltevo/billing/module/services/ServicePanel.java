// Stand-in for the host client's contract-card module panel base.
package seltevo.billing.module.services;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        model.addElement(new ComboBoxItem("0", "----"));
        Request request = new Request();
        request.setModule("contract");
        request.setAction("ContractObjectList");
        request.setContractID(showAll ? 0 : cid);
        Document doc = getDocument(request);
        Node list = doc.getElementsByTagName("list").item(0);
        if ("ok".equals(doc.getDocumentElement().getAttribute("status")) && list != null)
        {
            for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element)
                    model.addElement(new ComboBoxItem(((Element)n).getAttribute("id"), ((Element)n).getAttribute("title")));
            }
        }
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
