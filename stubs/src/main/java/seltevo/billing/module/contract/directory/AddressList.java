// Stand-in for the host client's street directory: <streets><item id title cityId/>...</streets>.
package seltevo.billing.module.contract.directory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import seltevo.billing.module.common.ComboBoxItem;

public class AddressList
{
    private List<Map<String, String>> streets = new ArrayList<Map<String, String>>();

    public AddressList(Node list)
    {
        for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                Map<String, String> street = new HashMap<String, String>();
                NamedNodeMap attributes = n.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++)
                    street.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
                streets.add(street);
            }
        }
    }

    /** The streets of the city (of every city with allCities), after "----" (0) with addEmpty. */
    public void buildComboBox(JComboBox combo, int cityId, boolean allCities, boolean addEmpty)
    {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        if (addEmpty)
            model.addElement(new ComboBoxItem("0", "----"));
        for (Map<String, String> street : streets)
        {
            if (allCities || String.valueOf(cityId).equals(street.get("cityId")))
            {
                ComboBoxItem item = new ComboBoxItem(street.get("id"), street.get("title"));
                for (Map.Entry<String, String> e : street.entrySet())
                    item.put(e.getKey(), e.getValue());
                model.addElement(item);
            }
        }
        combo.setModel(model);
    }

    public Map<String, String> getAddressById(int id)
    {
        for (Map<String, String> street : streets)
        {
            if (String.valueOf(id).equals(street.get("id")))
                return street;
        }
        return null;
    }
}
