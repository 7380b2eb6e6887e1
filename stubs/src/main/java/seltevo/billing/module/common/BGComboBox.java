// Stand-in for the host client's combo box.
package seltevo.billing.module.common;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class BGComboBox extends JComboBox
{
    public BGComboBox()
    {
        super(new DefaultComboBoxModel());
    }

    public String getSelectedId()
    {
        Object item = getSelectedItem();
        return item instanceof ComboBoxItem ? String.valueOf(((ComboBoxItem)item).getObject()) : null;
    }
}
