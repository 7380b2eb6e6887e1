/*
 * Shows a contract's gate-to-vlan assignments and offers two ways to change them. The "view" card
 * holds the table and an inline editor that stays hidden until editItem fills it from the selected
 * row; the "select" card holds a gate/vlan chooser used by newItem. An inline edit is saved by
 * stopEdit, which checks the number, asks the server whether the vlan is taken, and then sends
 * UpdateVlan. A chooser edit is saved by okPressed with UpdateContactGateVlan. Each successful
 * change, and each delete, reloads the table through setData.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class ContractVlanPanel extends ServicePanel
{
	private CardLayout cardLayout = new CardLayout();
	private BGTable tableGates = new BGTable();
	/**
	 * The chooser receives the action name it uses to list available gate/vlan pairs.
	 */
	private VlanGateSelectPanel editor = new VlanGateSelectPanel("GetContractVlanGateAvailableList");
	private JPanel vlanEditor = new JPanel();
	private JTextField gateText = new JTextField();
	private JTextField vlanText = new JTextField();
	/**
	 * Gate id of the row in the inline editor, set by editItem and read by stopEdit; it stays -1
	 * until the first edit.
	 */
	private int gateId = -1;
	
	public ContractVlanPanel()
	{
		try{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void jbInit() throws Exception
	{
		this.setLayout(cardLayout);
		tableGates.setHeader(rb_name, moduleDoc, "contract_vlan");
		JPanel vlanTablePanel = new JPanel(new GridBagLayout());
		JScrollPane jScrollPanel = new JScrollPane();
		jScrollPanel.setViewportView(tableGates);
		vlanTablePanel.add(jScrollPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.5
		            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		vlanTablePanel.add(vlanEditor, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
	            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		editor.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Any command other than "ok" from the chooser is treated as a cancel.
				if(e.getActionCommand().equals("ok"))
					okPressed();
				else
					cancelPressed();
			}
		});
		vlanEditor.setLayout(new GridBagLayout());
		vlanEditor.setBorder(new BGTitleBorder("Редактор"));
		gateText.setEditable(false);
		JPanel panel = new BGPanel();
		panel.setLayout(new GridBagLayout());
		panel.add(new JLabel("шлюз"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		panel.add(gateText, new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0
	            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		panel.add(new JLabel("vlan"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
	            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		panel.add(vlanText, new GridBagConstraints(3, 0, 1, 1, 0.5, 0.0
	            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		vlanEditor.add(panel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
	            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0));
		vlanEditor.add(okCancel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
	            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
		tableGates.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Any double-click on the table opens the inline editor for the selected row.
				if(e.getClickCount() == 2) editItem();
			}
		});
		okCancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String command = e.getActionCommand();
				// Only "ok" saves; any other command closes the editor without saving.
				if (command.equals("ok"))
				{
					stopEdit();
				}
				else
				{
					cancelPressed();
				}
			}
		});
		// Hidden until editItem fills it, and hidden again after a save or a cancel.
		vlanEditor.setVisible(false);
		this.add(vlanTablePanel, "view");
		this.add(editor, "select");
		cardLayout.show(this, "view");
	}

	public void deleteItem()
	{
		// Stores the row id in the inherited id field; the row id is sent as the gate id "gid".
		id = ClientUtils.getRowID(this, tableGates, "Выберите строку!");
		if(id!=null)
		{
			if(JOptionPane.showConfirmDialog
			(this, "Удалить vlan для данного шлюза?", "Удаление", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
			{
				Request req = new Request();
				req.setModule(module);
				req.setAction("DeleteContactGateVlan");
				req.setModuleID(mid);
				req.setContractID(cid);
				req.setAttribute("gid", id);
				if(ClientUtils.checkStatus(this, getDocument(req)))
					setData();
			}
		}
	}

	public void newItem()
	{
		editor.init(parentFrame, module, mid);
		editor.setContractId(cid);
		editor.setData();
		cardLayout.show(this, "select");
	}

	public void editItem()
	{
		id = ClientUtils.getRowID(this, tableGates, "Выберите строку!");
		if(id!=null)
		{
			// Gate and vlan texts come from the selected row, whose id also becomes gateId.
			int index = tableGates.getSelectedRow();
			gateText.setText(tableGates.getColumnValueString(index, "gate"));
			vlanText.setText(tableGates.getColumnValueString(index, "vlan"));
			gateId = Utils.parseInt(id);
			vlanEditor.setVisible(true);
		}
	}

	public void stopEdit()
	{
		// Validates the vlan number, checks with the server that the gate does not already use it,
		// then saves it.
		int vlanId = -1;
		try
		{
			// A parsing exception is reported and the save stops.
			vlanId = Utils.parseInt(vlanText.getText());
		} catch(Exception e)
		{
			JOptionPane.showMessageDialog(this, "Некорректно введен номер велана", "Ошибка", JOptionPane.ERROR_MESSAGE );
			return;
		}
		// The accepted range is 2 to 4096 inclusive: 1 and 4097 are rejected, while 2 and 4096
		// pass.
		if( vlanId > 4096 || vlanId < 2 )
		{
			JOptionPane.showMessageDialog(this, "Некорректно введен номер велана", "Ошибка", JOptionPane.ERROR_MESSAGE );
			return;
		}
		Request request = new Request();
		request.setModule(module);
		request.setAction("GetUsedVlan");
		request.setModuleID(mid);
		request.setAttribute("gid", gateId);
		request.setAttribute("vlanId", vlanId);
		Document doc = getDocument(request);
		if(ClientUtils.checkStatus(this, doc))
		{
			// The server's "vlan" element has vl="1" when the number is already taken; then
			// nothing is saved.
			String vl = XMLUtils.getAttribute(XMLUtils.getElement(doc, "vlan"),"vl");
			if(vl.equals("1"))
			{
				JOptionPane.showMessageDialog(this, "Этот vlan уже используется", "Ошибка", JOptionPane.ERROR_MESSAGE );
				return;
			}
			// The update request carries the contract id, which the GetUsedVlan check did not
			// send.
			request = new Request();
			request.setContractID(cid);
			request.setModule(module);
			request.setAction("UpdateVlan");
			request.setModuleID(mid);
			request.setAttribute("gid", gateId);
			request.setAttribute("vlanId", vlanId);
			doc = getDocument(request);
			if(ClientUtils.checkStatus(this, doc))
			{
				setData();
				// The editor closes only after a successful save, so a failed save leaves the
				// entered value in place.
				vlanEditor.setVisible(false);
			}
		}
	}

	public void okPressed()
	{
		// A null gate id from the chooser means nothing was chosen; the panel returns to the view
		// without sending a request.
		String id = editor.getGateId();
		if(id!=null)
		{
			Request req = new Request();
			req.setModule(module);
			req.setAction("UpdateContactGateVlan");
			req.setModuleID(mid);
			req.setContractID(cid);
			req.setAttribute("gid", id);
			req.setAttribute("vlanId", editor.getVlanId());
			Document doc = getDocument(req);
			if(ClientUtils.checkStatus(this, doc))
			{
				cardLayout.show(this, "view");
				setData();
			}
		}else{
			cardLayout.show(this, "view");
		}
	}
	
	/**
	 * Shared by both editors: it hides the inline editor and shows the view card.
	 */
	private void cancelPressed()
	{
		vlanEditor.setVisible(false);
		cardLayout.show(this, "view");
	}

	/**
	 * Loads GetContractVlanList for this contract and module; if the status check fails, the table
	 * keeps its previous rows.
	 */
	public void setData()
	{
		Request req = new Request();
		req.setModule(module);
        req.setAction("GetContractVlanList");
        req.setModuleID(mid);
        req.setContractID(cid);
        Document doc = getDocument(req);
        if(ClientUtils.checkStatus(this, doc))
		{
        	tableGates.updateData(XMLUtils.getElement(doc, "table"));
		}
	}
}
