/*
 * Edits network interfaces grouped by source: the left list holds sources fetched once from the
 * load module, and choosing one fills the table with that source's interfaces through the Iface
 * action. newItem and editItem set currentId (0 for a new interface, the row ID otherwise) and
 * open the inline editor through startEdit, which loads the interface with IfaceGet and the zone
 * choices with ZoneList. The OK and Cancel buttons end editing in stopEdit, which checks the
 * input, sends IfaceUpdate and reloads the table; deleteItem sends IfaceDelete. Every request uses
 * the inherited module and mid, so init must have set them first.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class InterfaceEditor extends BGPanel
{
    private BGTable table = new BGTable();

    private BGTextField title = new BGTextField();
    private BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
    private JList sourceList = new JList();
    private IntTextField number = new IntTextField();
    private JPanel editorPanel = new JPanel();
    private JComboBox comboZone = new JComboBox();
    /**
     * Set right after the first SourceList request, so later setData calls keep the built list and
     * its current selection.
     */
    private boolean sourceListInit = false;

    /**
     * 0 while creating a new interface, otherwise the ID of the row being edited; stopEdit sends
     * it as id with IfaceUpdate.
     */
    private int currentId = 0;

    public InterfaceEditor()
    {
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Column layout is taken from the interface entry of moduleDoc.
        table.setHeader(rb_name, moduleDoc, "interface");
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());
        editorPanel.setLayout(new GridBagLayout());
        editorPanel.add(new JLabel("Номер:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        editorPanel.add(number, new GridBagConstraints(1, 0, 1, 1, 0.33, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        editorPanel.add(new JLabel("Название:"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        editorPanel.add(title, new GridBagConstraints(3, 0, 1, 1, 0.33, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        editorPanel.add(new JLabel("Зона:"), new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        editorPanel.add(comboZone, new GridBagConstraints(5, 0, 1, 1, 0.33, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        editorPanel.add(okCancel, new GridBagConstraints(0, 1, 6, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        editorPanel.setBorder(new BGTitleBorder(" Редактирование "));

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(table);

        sourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A click in the source list reloads the table for the selected source.
        sourceList.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                setData();
            }
        });
        JPanel sourceListPane = new JPanel(new GridBagLayout());
        sourceListPane.add(new JScrollPane(sourceList), new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        sourceListPane.setBorder(new BGTitleBorder(" Источники "));
        // Fixed width of 250, together with zero horizontal weight below, keeps the source column
        // narrow while the table takes the remaining width.
        sourceListPane.setMinimumSize(new Dimension(250, 0));
        sourceListPane.setPreferredSize(new Dimension(250, 0));

        this.add(sourceListPane, new GridBagConstraints(0, 0, 1, 2, 0.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        this.add(scrollPane, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        this.add(editorPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        okCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Only the ok command saves; any other command just hides the editor.
                stopEdit(e.getActionCommand().equals("ok"));
            }
        });

        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double click opens the editor for the selected row, the same as the edit
                // action.
                if(e.getClickCount() == 2)
                {
                    editItem();
                }
            }
        });

        number.setMinValue(-1L);
    }

    public void setData()
    {
        // Sources are fetched from the load module, not this module, and only once per editor.
        if(!sourceListInit)
        {
            Request request = new Request();
            request.setModule("load");
            request.setModuleID(mid);
            request.setAction("SourceList");

            Document doc = getDocument(request);

            ClientUtils.buildList(sourceList, XMLUtils.getNode(doc, "list"));
            sourceListInit = true;
        }

        // The editor is hidden on every reload, so an edit in progress is dropped when the source
        // or tab changes.
        editorPanel.setVisible(false);

        Request request = new Request();
        request.setModule(module);
        request.setModuleID(mid);
        request.setAction("Iface");

        ListItem listItem = (ListItem)sourceList.getSelectedValue();

        // With no source selected no Iface request is sent and the table keeps its previous rows.
        if(listItem != null)
        {
            request.setAttribute("source_id", (String)listItem.getAttribute("id"));
            Document doc = getDocument(request);

            if(ClientUtils.checkStatus(parentFrame, doc))
            {
                table.updateData(XMLUtils.getNode(doc,"table"));
            }
        }
    }

    private void stopEdit(boolean save)
    {
        if(save)
        {
            // Only the title is required; the number may be sent as empty text.
            if(Utils.isEmptyString(title.getText().trim()))
            {
                JOptionPane.showMessageDialog(this, "Введите значение!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }

            Request req = new Request();
            req.setModule(module);
            req.setModuleID(mid);
            req.setAction("IfaceUpdate");
            req.setContractID(cid);
            req.setAttribute("id", currentId);
            req.setAttribute("title", title.getText());
            req.setAttribute("number", number.getText());
            ComboBoxItem item = (ComboBoxItem)comboZone.getSelectedItem();
            // zone_id is the object wrapped by the chosen combo item, which startEdit built from
            // the ZoneList reply.
            req.setAttribute("zone_id", (Object)item.getObject());

            ListItem listItem = (ListItem)sourceList.getSelectedValue();
            // Saving needs a selected source, because the interface is stored under that
            // source_id.
            if(listItem == null)
            {
                JOptionPane.showMessageDialog(this, "Выберите источник!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
            req.setAttribute("source_id", (String)listItem.getAttribute("id"));

            Document doc = getDocument(req);

            // On a failed status the editor stays open with the entered values.
            if(ClientUtils.checkStatus(this, doc))
            {
                setData();
                editorPanel.setVisible(false);
            }
        }
        else
        {
            editorPanel.setVisible(false);
        }
    }

    public void deleteItem()
    {
        String id = ClientUtils.getRowID(this, table, "Выберите строку!");

        // A null id skips deletion.
        if(id != null)
        {
            if(JOptionPane.showConfirmDialog(this, "Удалить интерфейс?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                Request req = new Request();
                req.setModule(module);
                req.setModuleID(mid);
                req.setContractID(cid);
                req.setAction("IfaceDelete");
                req.setAttribute("id", id);

                ListItem listItem = (ListItem)sourceList.getSelectedValue();
                // The source is read from the list selection and sent with the id, as IfaceUpdate
                // does.
                req.setAttribute("source_id", (String)listItem.getAttribute("id"));

                // The editor is closed before the delete, so the form does not keep showing an
                // interface that is being removed.
                stopEdit(false);

                Document doc = getDocument(req);

                if(ClientUtils.checkStatus(this, doc))
                    setData();
            }
        }
    }

    public void editItem()
    {
        String id = ClientUtils.getRowID(this, table, "Выберите строку!");

        // An ID that is missing or not a number becomes -1; only positive IDs open the editor, so
        // "12" edits row 12 while no selection does nothing.
        currentId = Utils.parseInt(id, -1);

        if(currentId > 0)
        {
            startEdit();
        }
    }

    public void newItem()
    {
        currentId = 0;
        startEdit();
    }

    private void startEdit()
    {
        // Stays null for a new interface, so the zone combo box gets no preselected value.
        String zone = null;

        if(currentId > 0)
        {
            Request request = new Request();
            request.setModule(module);
            request.setModuleID(mid);
            request.setContractID(cid);
            request.setAction("IfaceGet");
            request.setAttribute("id", currentId);
            Document doc = getDocument(request);
            if(ClientUtils.checkStatus(this, doc))
            {
                Element element = XMLUtils.getElement(doc, "iface");
                title.setText(element.getAttribute("title"));
                number.setText(element.getAttribute("number"));
                zone = element.getAttribute("zone_id");
            }
        }
        else
        {
            title.setText("");
            number.setText("");
        }

        Request request = new Request();
        request.setModule(module);
        request.setModuleID(mid);
        request.setContractID(cid);
        request.setAction("ZoneList");
        // ZoneList also receives currentId, which is 0 for a new interface.
        request.setAttribute("id", currentId);
        Document doc = getDocument(request);
        if(ClientUtils.checkStatus(parentFrame, doc))
        {
            ClientUtils.buildComboBox(comboZone, XMLUtils.getNode(doc, "zones"), zone);
        }

        editorPanel.setVisible(true);
    }
}
