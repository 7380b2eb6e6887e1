/*
 * Swing panel that gathers gate tree filter values and writes them into a request. setData fills
 * the type, city and street lists from the server once, and addFilterParams copies each non-empty
 * field into a Request as an attribute. The Apply button calls the owner's setData. Choosing a
 * city rebuilds the street list from the address data loaded in setData, so streets stay empty
 * until that load succeeds.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.contract.directory.AddressList;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Фильтр дерева шлюзов. Параметры - те, что читает серверный GateFilter.
 */
public class GateFilterPanel extends BGPanel
{
    private IPNServiceConfigGates owner;
    private JTextField host = new JTextField();
    private BGComboBox type_CB = new BGComboBox();
    private JTextField comment = new JTextField();
    private BGComboBox cityComboBox = new BGComboBox();
    private BGComboBox streetComboBox = new BGComboBox();
    private JTextField houseField = new JTextField(7);
    private IntTextField podField = new IntTextField();
    private IntTextField floorField = new IntTextField();
    /**
     * Stays null until GetAddressInfo succeeds; the city listener checks it, so city events before
     * then do nothing.
     */
    private AddressList streetsList = null;
    private boolean loaded = false;

    public GateFilterPanel(IPNServiceConfigGates owner)
    {
        this.owner = owner;
        setLayout(new GridBagLayout());

        // addField puts each label in row y and its field in row y+1 of column x. The first three
        // fields therefore take rows 0-1 and the address fields rows 2-3, with Apply at column 4,
        // row 1.
        addField(0, 0, " Хост: ", host);
        addField(1, 0, " Тип шлюза: ", type_CB);
        addField(2, 0, " Комментарий: ", comment);
        addField(0, 2, " Город: ", cityComboBox);
        addField(1, 2, " Улица: ", streetComboBox);
        addField(2, 2, " Дом / Дробь: ", houseField);
        addField(3, 2, " Подъезд: ", podField);
        addField(4, 2, " Этаж: ", floorField);

        JButton apply = new JButton("Применить");
        apply.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                GateFilterPanel.this.owner.setData();
            }
        });
        add(apply, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        cityComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Streets are rebuilt for the chosen city id, which is 0 when it can't be parsed.
                if (streetsList != null && cityComboBox.getSelectedItem() != null)
                    streetsList.buildComboBox(streetComboBox, Utils.parseInt(ClientUtils.getIDFromComboBox(cityComboBox), 0), false, true);
            }
        });
    }

    private void addField(int x, int y, String title, java.awt.Component field)
    {
        add(new JLabel(title), new GridBagConstraints(x, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        add(field, new GridBagConstraints(x, y + 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    }

    /**
     * The lists are loaded once, so the values the user chose stay on every reload of the tree.
     */
    public void setData()
    {
        if (loaded)
            return;
        // The flag is set before the requests, so a failed request is not repeated by later calls.
        loaded = true;

        Request request = new Request();
        request.setModule(module);
        request.setModuleID(mid);
        request.setAction("GateTypeList");
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
            ClientUtils.buildComboBox(type_CB, XMLUtils.getElement(doc, "list"), "");
        // Both fixed items are inserted at the top after the server types. "-1" ends up first and
        // selected by default, and "0" for folders comes second.
        type_CB.insertItemAt(new ComboBoxItem("0", "Папка"), 0);
        type_CB.insertItemAt(new ComboBoxItem("-1", "Все типы"), 0);
        type_CB.setSelectedIndex(0);

        request = new Request();
        request.setModule("admin");
        request.setAction("GetAddressInfo");
        doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
        {
            streetsList = new AddressList(XMLUtils.getNode(doc, "streets"));
            ClientUtils.buildComboBox(cityComboBox, XMLUtils.getNode(doc, "cities"), "0");
        }
    }

    public void addFilterParams(Request request)
    {
        if (Utils.notBlankString(host.getText()))
            request.setAttribute("host", host.getText().trim());
        if (Utils.notBlankString(comment.getText()))
            request.setAttribute("comment", comment.getText().trim());
        // The type is sent whenever an item is selected, with -1 for all types; city and street
        // are sent only for ids above 0.
        if (type_CB.getSelectedItem() != null)
            request.setAttribute("type", ClientUtils.getIDFromComboBox(type_CB));
        int cityId = Utils.parseInt(ClientUtils.getIDFromComboBox(cityComboBox), 0);
        if (cityId > 0)
            request.setAttribute("cityId", cityId);
        int streetId = Utils.parseInt(ClientUtils.getIDFromComboBox(streetComboBox), 0);
        if (streetId > 0)
            request.setAttribute("streetId", streetId);

        // "12/a": house 12, frac "a".
        String house = houseField.getText().trim();
        if (house.length() > 0)
        {
            // The text is split at the first slash only. "12" gives house 12 and no frac, and "/a"
            // gives an empty house and frac "a".
            int pos = house.indexOf('/');
            request.setAttribute("house", pos < 0 ? house : house.substring(0, pos).trim());
            if (pos >= 0)
                request.setAttribute("frac", house.substring(pos + 1).trim());
        }
        // Entrance and floor are sent only when typed; the value comes from IntTextField.getValue.
        if (Utils.notBlankString(podField.getText()))
            request.setAttribute("pod", podField.getValue());
        if (Utils.notBlankString(floorField.getText()))
            request.setAttribute("floor", floorField.getValue());
    }
}
