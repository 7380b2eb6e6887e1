// Stand-in for the host client's check list: the chosen items are the list's selected ListItems,
// their values the "id" attributes; a change of choice is reported as property "itemChange".
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BGControlPanelListSelect extends JPanel
{
    /** true while a new model replaces the items: the selection that this clears is no change of choice */
    private boolean rebuilding;
    private JList list = new JList(new DefaultListModel())
    {
        public void setModel(ListModel model)
        {
            rebuilding = true;
            super.setModel(model);
            rebuilding = false;
        }
    };

    public BGControlPanelListSelect()
    {
        super(new BorderLayout());
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                if (!e.getValueIsAdjusting() && !rebuilding)
                    firePropertyChange("itemChange", null, getListValues());
            }
        });
        add(new JScrollPane(list), BorderLayout.CENTER);
    }

    public JList getList()
    {
        return list;
    }

    public String getListValues()
    {
        StringBuilder sb = new StringBuilder();
        for (Object item : list.getSelectedValuesList())
        {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(((ListItem)item).getAttribute("id"));
        }
        return sb.toString();
    }

    public void setListValues(String values)
    {
        List<String> ids = values == null ? new ArrayList<String>() : Arrays.asList(values.split("\\s*,\\s*"));
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < list.getModel().getSize(); i++)
        {
            if (ids.contains(String.valueOf(((ListItem)list.getModel().getElementAt(i)).getAttribute("id"))))
                indices.add(i);
        }
        int[] idx = new int[indices.size()];
        for (int i = 0; i < idx.length; i++)
            idx[i] = indices.get(i);
        list.setSelectedIndices(idx);
    }
}
