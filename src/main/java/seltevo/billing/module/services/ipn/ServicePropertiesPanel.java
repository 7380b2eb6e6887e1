/*
 * Shows a ContractAddresses editor and a ContractGates editor as two tabs and sends delete, edit
 * and new commands to whichever tab is selected. A tab's data loads when setData is called or the
 * selected tab changes. Loading is skipped while cid or mid is -1.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ServicePropertiesPanel extends ServicePanel {
    private ContractAddresses addressEditor = new ContractAddresses();
    private ContractGates gateEditor = new ContractGates();

    private JTabbedPane jTabbedPane = new JTabbedPane();

    public ServicePropertiesPanel() {
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        jTabbedPane.add(addressEditor, "\u0410\u0434\u0440\u0435\u0441\u0430");
        jTabbedPane.add(gateEditor, "\u0428\u043B\u044E\u0437\u044B");

        // Switching tabs reloads the newly selected editor, so each tab's data is fresh when
        // shown.
        jTabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                setData();
            }
        });

        setLayout(new GridBagLayout());
        add(jTabbedPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
                0, 0, 0, 0), 0, 0));
    }

    /**
     * Loads only the visible tab, by index: 0 is the address editor and 1 the gate editor.
     */
    public void setData(){
        if ( cid == -1 || mid == -1)
            return;

        int tabbedIndex = jTabbedPane.getSelectedIndex();
        if ( tabbedIndex == 0){
            addressEditor.setData();
        } else if ( tabbedIndex == 1){
            gateEditor.setData();
        }
    }

    /**
     * The cast requires every tab to be a ServicePanel, which holds for both editors added in
     * jbInit.
     */
    public void deleteItem()
    {
        ((ServicePanel)jTabbedPane.getSelectedComponent()).deleteItem();
    }

    public void editItem()
    {
        ((ServicePanel)jTabbedPane.getSelectedComponent()).editItem();
    }

    public void newItem()
    {
        ((ServicePanel)jTabbedPane.getSelectedComponent()).newItem();
    }

    /**
     * objectId is passed only to the address editor; the gate editor's init takes just the frame
     * and the two ids.
     */
    public void init(JFrame frame, int cid, int mid, int objectId)
    {
        super.init(frame, cid, mid);
        addressEditor.init(frame, cid, mid, objectId);
        gateEditor.init(frame, cid, mid);
    }
}
