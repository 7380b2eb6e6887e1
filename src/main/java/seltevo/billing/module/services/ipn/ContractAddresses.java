/*
 * Puts a range panel and a network panel in two tabs and forwards the service panel operations to
 * them. Initialisation and loading go to both panels. New, edit and delete go only to the panel on
 * the selected tab. The selected tab is saved in the user configuration and restored when the
 * panel is built.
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

import ru.seltevo.bgbilling.client.util.ClientSetup;

public class ContractAddresses extends ServicePanel 
{	
	ContractAddressesPanel rangePanel = new ContractAddressesPanel();
	ContractNetPanel netPanel = new ContractNetPanel();
	ContractAddressesPanel currentPanel = null;
	private JTabbedPane pane = new JTabbedPane();
	
	public ContractAddresses() 
	{
		try {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void jbInit() throws Exception 
	{		
		this.setLayout(new GridBagLayout());
		pane.add(rangePanel, "Диапазоны");
		pane.add(netPanel, "Сети");
		this.currentPanel = rangePanel;
				
		// The config key comes from this class's name, so every instance reads and writes the same
		// remembered tab.
		final String selectedTabParamName = ContractAddresses.class.getName() + ".selectedTab";
		
		pane.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e) 
			{
				currentPanel = (ContractAddressesPanel)pane.getComponentAt(pane.getSelectedIndex());
				
				// The config is written and saved only when the index actually changed.
				int selected = ClientSetup.getInstance().getUserConfig().getInt(selectedTabParamName, 0);
				if(selected != pane.getSelectedIndex())
				{
					ClientSetup.getInstance().getUserConfig().set(selectedTabParamName, String.valueOf(pane.getSelectedIndex()));
					ClientSetup.getInstance().saveUserConfig();
				}
			}
		});
		
		// The change listener is already attached, so restoring a non-zero tab here also updates
		// currentPanel. Index 0 fires no change and keeps the range panel set above. A saved index
		// at or beyond the tab count is ignored.
		int selected = ClientSetup.getInstance().getUserConfig().getInt(selectedTabParamName, 0);
		if(selected < pane.getTabCount())
		{
			pane.setSelectedIndex(selected);
		}
		
		this.add(pane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
				new Insets(0, 0, 0, 0), 0, 0));
	}
	
	public void setData() 
	{   
		rangePanel.setData();
		netPanel.setData();	
	}
	
	@Override
	public void newItem() 
	{
		currentPanel.newItem();
	}
	
	@Override
	public void editItem() 
	{
		currentPanel.editItem();
	}
	
	@Override
	public void deleteItem() 
	{
		currentPanel.deleteItem();
	}
	
	@Override
	public void init(JFrame frame, int cid, int mid, int objectId) 
	{
		rangePanel.init(frame, cid, mid, objectId);	
		netPanel.init(frame, cid, mid, objectId);
	}
}
