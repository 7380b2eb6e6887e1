/*
 * Panel with two tabs, zones and interfaces, that passes each toolbar action (setData, newItem,
 * deleteItem, editItem) to whichever tab is selected. Switching tabs reloads the data of the newly
 * selected tab through the change listener. init hands frame, module and mid to both editors and
 * does nothing once the inherited init flag is set, so it must run before any tab asks the server
 * for data.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IPNServiceConfigZones extends ServiceConfigTabbedPanel
{
    private JTabbedPane tabbedPane = new JTabbedPane();

    private ZoneEditor zoneEditor = new ZoneEditor();
    private InterfaceEditor interfaceEditor = new InterfaceEditor();

    /**
     * Exceptions from jbInit are only printed, so a failed layout leaves a partly built panel
     * rather than stopping construction.
     */
    public IPNServiceConfigZones()
    {
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());

        // Every delegating method casts the selected tab to BGPanel, so any tab added here must be
        // a BGPanel.
        tabbedPane.add(zoneEditor, "Зоны");
        tabbedPane.add(interfaceEditor, "Интерфейсы");

        this.add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        // The listener is added after both tabs, so adding the first tab, which selects it, does
        // not trigger a data load.
        tabbedPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                tabbedPane_stateChanged(e);
            }
        });
    }

    /**
     * Runs after the selection has changed, so getSelectedIndex already names the new tab and only
     * that tab is refreshed.
     */
    private void tabbedPane_stateChanged(ChangeEvent e)
    {
        ((BGPanel)tabbedPane.getComponentAt(tabbedPane.getSelectedIndex())).setData();
    }

    public void setData()
    {
        ((BGPanel)tabbedPane.getComponentAt(tabbedPane.getSelectedIndex())).setData();
    }

    public void newItem()
    {
        ((BGPanel)tabbedPane.getComponentAt(tabbedPane.getSelectedIndex())).newItem();
    }

    public void deleteItem()
    {
        ((BGPanel)tabbedPane.getComponentAt(tabbedPane.getSelectedIndex())).deleteItem();
    }

    public void editItem()
    {
        ((BGPanel)tabbedPane.getComponentAt(tabbedPane.getSelectedIndex())).editItem();
    }

    public void init(JFrame frame, String module, int mid)
    {
        // Repeated calls are ignored once init is set, so the editors are initialised a single
        // time.
        if (!init)
        {
            super.init(frame, module, mid);

            zoneEditor.init(frame, module, mid);
            interfaceEditor.init(frame, module, mid);
        }
    }
}
