// Stand-in for the host client's base of a module settings tab.
package seltevo.billing.module.services;

import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.util.ClientSetup;
import seltevo.billing.module.common.BGPanel;

public class ServiceConfigTabbedPanel extends BGPanel
{
    public void init(JFrame frame, String module, int mid)
    {
        super.init(frame, module, mid);
        init = true;
    }

    protected void table_mouseClicked(MouseEvent e)
    {
        if (e.getClickCount() == 2)
            editItem();
    }

    /** Fills each field with the e-mail stored under the field's name. */
    protected void setUserEmail(JTextField[] fields)
    {
        for (JTextField field : fields)
            field.setText(ClientSetup.getInstance().getUserConfig().get("email." + field.getName(), ""));
    }

    protected void saveUserEmail(JTextField field)
    {
        ClientSetup.getInstance().getUserConfig().set("email." + field.getName(), field.getText());
        ClientSetup.getInstance().saveUserConfig();
    }
}
