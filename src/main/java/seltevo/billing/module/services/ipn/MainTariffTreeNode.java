/*
 * Root tariff tree node for the module: its view is a label with the chart icon, whose text is the
 * module title passed to setModuleTitle, and its editor is an empty panel.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.tariff.DefaultTariffTreeNode;
import seltevo.billing.module.tariff.ModuleRootTariffTreeNode;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class MainTariffTreeNode
    extends DefaultTariffTreeNode
    implements ModuleRootTariffTreeNode
{
    private JLabel viewLabel;
    /**
     * Holds no components; getEditorPanel returns this same instance every time.
     */
    private JPanel editor;

    public MainTariffTreeNode()
    {
        viewLabel = new JLabel();
        editor = new JPanel();
        viewLabel.setIcon(ClientUtils.getIcon("chart"));
    }

    protected JPanel getEditorPanel()
    {
        return editor;
    }

    public Component getView()
    {
       return viewLabel;
    }

    public void setModuleTitle(String value)
    {
        viewLabel.setText(value);
    }
}
