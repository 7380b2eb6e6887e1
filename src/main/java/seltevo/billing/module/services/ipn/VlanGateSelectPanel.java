/*
 * Extends the gate selection dialog with a VLAN row made of a number field, a checkbox and a
 * label. While the checkbox is ticked, the field shows placeholder text that cannot be edited and
 * vlanId is -1. On OK, a ticked box passes straight to the base class. A typed number must parse,
 * lie in 1..4096 and not be reported as used by the server's GetUsedVlan check for the selected
 * gate, and only then does the base class handle OK. Callers read the result through getVlanId.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class VlanGateSelectPanel extends GateSelectPanel
{
    /**
     * Chosen VLAN number, or -1 while the checkbox selects automatic mode.
     */
    private int           vlanId    = -1;
    private JTextField    vlanText;
    private JCheckBox     vlanAvto;
    

    public VlanGateSelectPanel(String actionName)
    {
        super(actionName);
    }

    @Override
    protected JPanel getAdditionalPanel()
    {
        // Both controls are created here, so setData, okPressed and the checkbox handler rely on
        // this method having run first.
        vlanText  = new JTextField();
        vlanAvto  = new JCheckBox();
        BGPanel panelVlan = new  BGPanel();
        panelVlan.setLayout(new GridBagLayout());
        
        vlanText.setSize(300, 12);
        vlanAvto.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                vlanAvto_actionPerformed(e);
            }
        });
        
        panelVlan.add(vlanText,new GridBagConstraints(0, 0, 1, 1, 0.1, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        panelVlan.add(vlanAvto, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        panelVlan.add(new JLabel("авто"), new GridBagConstraints(2, 0, 1, 1, 0.1, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        
        return panelVlan;
    }

    @Override
    public void setData()
    {
        super.setData();
        // Every load starts in automatic mode, the same state the checkbox handler sets when the
        // box is ticked.
        vlanAvto.setSelected(true);
        vlanText.setText("vlan");
        vlanText.setEditable(false);
        vlanId = -1;
    }

    @Override
    protected void okPressed()
    {
        // The selected gate supplies the gid sent with the VLAN check, and this value is read only
        // in the manual branch.
        GateTreeTableNode gateNode = ((GateTreeTableNode) model.getSelectedNode());
        

        if(vlanAvto.isSelected())
        {
            super.okPressed();
        }
        else
        {
            // Each failed check shows an error and returns without calling the base class, so the
            // dialog stays open as it is.
            if(vlanText == null || vlanText.getText().equals(""))
            {
                JOptionPane.showMessageDialog(this, "Укажите номер vlan", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
            try
            {
                vlanId =  Utils.parseInt(vlanText.getText());
            }
            catch(Exception e)
            {
                JOptionPane.showMessageDialog(this, "Некорректно введен номер vlan", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Accepts 1 through 4096 inclusive: 0 and 4097 are refused, and 100 passes.
            if(vlanId > 4096 || vlanId < 1)
            {
                JOptionPane.showMessageDialog(this, "Некорректно введен номер vlan(1-4096)", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
            Request request = new Request();
            request.setModule(module);
            request.setAction("GetUsedVlan");
            request.setModuleID(mid);
            
            request.setAttribute("gid", gateNode.id);
            request.setAttribute("vlanId", vlanId);
            Document doc = getDocument(request);
            
            // If the status check fails, nothing more happens here. Otherwise the vl attribute of
            // the vlan element tells whether the number is taken.
            if(ClientUtils.checkStatus(this, doc))
            {
                String vl = XMLUtils.getAttribute(  XMLUtils.getElement(doc, "vlan"), "vl");
                // A value of "1" means the server reports this VLAN as in use, so the choice is
                // refused.
                if(vl.equals("1"))
                {
                    JOptionPane.showMessageDialog(this, "Этот vlan уже используется", "Ошибка", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                vlanId =  Utils.parseInt(vlanText.getText());
                super.okPressed();
            }
        }
    }
    
    private void vlanAvto_actionPerformed(ActionEvent e)
    {
        // Ticking the box returns to automatic mode with -1. Unticking only opens the field, and
        // okPressed sets vlanId later.
        if(vlanAvto.isSelected())
        {
            vlanText.setText("vlan");
            vlanText.setEditable(false);
            vlanId = -1;
        }
        else
        {
            vlanText.setText("");
            vlanText.setEditable(true);
        }
    }

    public int getVlanId()
    {
        return vlanId;
    }

    public void setVlanId(int vlanId)
    {
        this.vlanId = vlanId;
    }
}
