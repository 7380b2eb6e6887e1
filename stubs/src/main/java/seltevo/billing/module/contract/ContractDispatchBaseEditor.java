// Stands in for the host client's contract subscription editor: title, addresses, status and week days
// of one subscription (setID "new" or its id), loaded and saved through the actions the module's editor names.
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public abstract class ContractDispatchBaseEditor
    extends BGPanel
{
    private int type;
    private BGTextField titleTf = new BGTextField();
    private BGTextField mailsTf = new BGTextField();
    private BGTextField dwTf = new BGTextField();
    private JComboBox statusCb = new JComboBox(new String[] { "Активна", "Остановлена" });

    protected abstract String getModul();

    protected abstract String getLoadAction();

    protected abstract String getSaveAction();

    public ContractDispatchBaseEditor()
    {
        setLayout(new GridBagLayout());
        String[] labels = { "Название: ", "Адреса e-mail: ", "Дни недели: ", "Статус: " };
        java.awt.Component[] fields = { titleTf, mailsTf, dwTf, statusCb };
        for (int i = 0; i < labels.length; i++)
        {
            add(new JLabel(labels[i]), new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            add(fields[i], new GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        }
        JButton saveButton = new JButton("Сохранить");
        add(saveButton, new GridBagConstraints(0, labels.length, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        saveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                save();
            }
        });
    }

    public void setDispatchType(int type)
    {
        this.type = type;
    }

    public void setData()
    {
        Document doc = getDocument(newRequest(getLoadAction()));
        if (ClientUtils.checkStatus(this, doc))
        {
            Element dispatch = XMLUtils.getElement(doc, "dispatch");
            titleTf.setText(XMLUtils.getAttributeValue(dispatch, "title", ""));
            mailsTf.setText(XMLUtils.getAttributeValue(dispatch, "mails", ""));
            dwTf.setText(XMLUtils.getAttributeValue(dispatch, "dw", "1-7"));
            statusCb.setSelectedIndex(Utils.parseInt(XMLUtils.getAttributeValue(dispatch, "status", "0"), 0) == 0 ? 0 : 1);
        }
    }

    private void save()
    {
        Request req = newRequest(getSaveAction());
        req.setAttribute("title", titleTf.getText());
        req.setAttribute("mails", mailsTf.getText());
        req.setAttribute("dw", dwTf.getText());
        req.setAttribute("status", statusCb.getSelectedIndex());
        Document doc = getDocument(req);
        if (ClientUtils.checkStatus(this, doc))
            setID(XMLUtils.getAttributeValue(XMLUtils.getElement(doc, "dispatch"), "id", id));
    }

    private Request newRequest(String action)
    {
        Request req = new Request();
        req.setModule(getModul());
        req.setAction(action);
        req.setModuleID(mid);
        req.setContractID(cid);
        req.setAttribute("id", id == null ? "new" : id);
        req.setAttribute("type", type);
        return req;
    }
}
