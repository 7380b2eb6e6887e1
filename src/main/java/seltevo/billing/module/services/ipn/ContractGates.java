/*
 * Groups the gate-control, vlan-resource and port panels as tabs and forwards the toolbar actions
 * to whichever tab is selected. newItem, editItem and deleteItem dispatch on the tab index: 0 goes
 * to the gate panel, 1 to the vlan panel, and any other index to the port panel as a performAction
 * command string. setData refreshes all three tabs in one call. init passes the frame, contract id
 * and module id on to the gate and vlan panels only.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.services.ServicePanel;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.modules.ipn.client.contract.ContractPortPanel;

public class ContractGates extends ServicePanel{

    private ContactGatePanel rulePanel = new ContactGatePanel();
    private ContractVlanPanel vlanPanel = new ContractVlanPanel();
    private ContractPortPanel portPanel = new ContractPortPanel();
    private JTabbedPane pane = new JTabbedPane();

    public ContractGates() {
    	try{
    		jbInit();
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }

    private void jbInit() throws Exception {
    	// The order in which tabs are added fixes the indexes 0, 1 and 2 that the item methods
    	// test.
    	pane.add(rulePanel,"Управление шлюзом");
    	pane.add(vlanPanel,"Ресурсы vlan");
    	pane.add(portPanel,"Порты");
    	this.setLayout(new BorderLayout());
    	this.add(pane,BorderLayout.CENTER);
    }

    public void setData() {
		rulePanel.setData();
		vlanPanel.setData();
		portPanel.performAction("refresh");
	}

	public void newItem() {
		if(pane.getSelectedIndex()==0) rulePanel.newItem();
		else if(pane.getSelectedIndex()==1) vlanPanel.newItem();
		else portPanel.performAction("newItem");
	}

	public void editItem() {
		if(pane.getSelectedIndex()==0) rulePanel.editItem();
		else if(pane.getSelectedIndex()==1) vlanPanel.editItem();
		else portPanel.performAction("editItem");
	}

	public void deleteItem() {
		if(pane.getSelectedIndex()==0) rulePanel.deleteItem();
		else if(pane.getSelectedIndex()==1) vlanPanel.deleteItem();
		else portPanel.performAction("deleteItem");
	}

	/**
	 * The port panel is not given the contract or module id here.
	 */
	public void init(JFrame parent, int cid, int mid) {
		super.init(parent, cid, mid);
		rulePanel.init(parent, cid, mid);
		vlanPanel.init(parent, cid, mid);
	}
}
