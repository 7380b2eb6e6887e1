/*
 * Shows a contract's address table, optionally as of a date chosen in the date panel, and switches
 * a CardLayout among the "table", "editor" and "move" cards. A double-click on a row opens the
 * address editor, or the move card when Alt, Shift or Ctrl is held. On each card, OK returns to
 * the table and reloads it through setData, but only after the server reports success; Cancel
 * returns without reloading. Subclasses can change the address list request through addParams and
 * replace the editor through getAddressEditor. setData does nothing while cid or mid is -1, so
 * those ids must be set before the first load.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.GregorianCalendar;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

/**
 * Таблица адресов договора
 */
class ContractAddressesPanel extends ServicePanel
{
	private BGTable tableAddress = new BGTable();
	/**
	 * Assigned only inside getAddressEditor; all other code goes through that method, so an
	 * override replaces the editor everywhere, including in the layout.
	 */
	private AddressEditor addressEditor = null;
	private AddressMove addressMove = new AddressMove();

	/**
	 * Card names "table", "editor" and "move" must match the names registered in jbInit, or show()
	 * silently keeps the current card.
	 */
	private CardLayout cardLayout1 = new CardLayout();
	/**
	 * When selected, setData sends the date from datePanel so the table lists addresses as of that
	 * day.
	 */
	private JCheckBox dateFilter = new JCheckBox();
	private BGControlPanelDate datePanel = new BGControlPanelDate();
	private JPanel mainPanel = new JPanel();

	public ContractAddressesPanel()
	{
		try
		{
			jbInit();
		} catch (Exception ex)
		{
			// A layout failure is only printed, so the panel is still constructed and may be
			// missing components.
			ex.printStackTrace();
		}
		tableAddress.setHeader(rb_name, "contract_address");

		tableAddress.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				tableAddress_mousePressed(e);
			}
		});

		// Reloads the table each time the editor component fires a hidden event.
		getAddressEditor().addComponentListener(new ComponentAdapter()
		{
			public void componentHidden(ComponentEvent e)
			{
				setData();
			}
		});
		// The date filter starts at the current date; it is only sent while the checkbox is
		// ticked.
		datePanel.setDateCalendar(new GregorianCalendar());
		// The table card is shown first, whatever card was added first in jbInit.
		cardLayout1.show(mainPanel, "table");
	}

	private void jbInit() throws Exception
	{
		setLayout(new GridBagLayout());
		JPanel addressEditorPanel = new JPanel();
		JPanel addressMovePanel = new JPanel();
		JScrollPane jScrollPane1 = new JScrollPane();
		mainPanel.setLayout(cardLayout1);
		addressEditorPanel.setLayout(new GridBagLayout());
		// _01 serves the move card and _02 the editor card; each handles its own reset/ok/cancel
		// commands.
		BGButtonPanelRestoreOkCancelHelp bGControlPanel_01 = new BGButtonPanelRestoreOkCancelHelp();
		BGButtonPanelRestoreOkCancelHelp bGControlPanel_02 = new BGButtonPanelRestoreOkCancelHelp();
		bGControlPanel_02.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bGControlPanel_02_actionPerformed(e);
			}
		});
		addressMovePanel.setLayout(new GridBagLayout());
		bGControlPanel_01.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				bGControlPanel_01_actionPerformed(e);
			}
		});
		JPanel sourcePanel = new JPanel(new GridBagLayout());
		dateFilter.setToolTipText("");
		dateFilter.setText("Показать на момент:");
		datePanel.setBorder(null);
		// Ticking or clearing the filter reloads the table at once with or without the date.
		dateFilter.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {setData();}});
		mainPanel.add(addressEditorPanel, "editor");
		// The editor fills the card and takes all extra space; the button row sits below it at
		// full width.
		addressEditorPanel.add(getAddressEditor(), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		addressEditorPanel.add(bGControlPanel_02, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
		mainPanel.add(addressMovePanel, "move");
		addressMovePanel.add(addressMove, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		addressMovePanel.add(bGControlPanel_01, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
		jScrollPane1.setViewportView(tableAddress);
		this.add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		mainPanel.add(sourcePanel, "table");
		// The table spans both columns under the checkbox and the date panel.
		sourcePanel.add(jScrollPane1, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		sourcePanel.add(dateFilter, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 0), 0, 0));
		sourcePanel.add(datePanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
	}

	/**
	 * Builds an AddressContractInfo request for this contract, module and object, lets addParams
	 * add to it, adds the date only when filtering, and loads the returned "table" node into the
	 * grid. If the status check fails, the table keeps its old rows.
	 */
	public void setData()
	{
		if(cid==-1 || mid==-1)
			return;
		Request request = new Request();
		request.setModule(module);
		request.setContractID(cid);
		request.setModuleID(mid);
		request.setAttribute("object_id", objectId);
		// Subclass parameters go in before the date and action are set.
		addParams(request);
		if(dateFilter.isSelected())
		    request.setAttribute("date",datePanel.getDateString());
		request.setAction("AddressContractInfo");
		Document doc = getDocument(request);
		if(!ClientUtils.checkStatus(parentFrame, doc))
			return;
		tableAddress.updateData(XMLUtils.getNode(doc, "table"));
	}

	/**
	 * Метод для перекрытия в наследуемом классе
	 */
	protected void addParams(Request request)
	{

	}

	/**
	 * Shows the editor and prepares it with the id "new", so the editor loads an empty record
	 * instead of an existing one.
	 */
	public void newItem()
	{
		cardLayout1.show(mainPanel, "editor");
		getAddressEditor().init(parentFrame, cid, mid, objectId);
		getAddressEditor().setID("new");
		getAddressEditor().setData();
	}

	/**
	 * getRowID returns null when no row is selected, after prompting with the given message, so
	 * nothing changes in that case.
	 */
	public void editItem()
	{
		String id = ClientUtils.getRowID(parentFrame, tableAddress, "Выберите адрес для редактирования");
		if(id!=null)
		{
			getAddressEditor().init(parentFrame, cid, mid, objectId);
			getAddressEditor().setID(id);
			cardLayout1.show(mainPanel, "editor");
			getAddressEditor().setData();
		}
	}

	/**
	 * Reached only from a modified double-click; the move panel gets the module, the row id and
	 * the contract id before its data is loaded.
	 */
	private void netMove()
	{
		String id = ClientUtils.getRowID(parentFrame, tableAddress, "Выберите адрес для перемещения");
		if(id!=null)
		{
			addressMove.init(parentFrame, module, mid);
			addressMove.setID(id);
			addressMove.setContractId(cid);
			addressMove.setData();
			cardLayout1.show(mainPanel, "move");
			addressMove.setData();
		}
	}

	/**
	 * Asks for confirmation, sends DeleteContractAddress with the selected row id, and reloads the
	 * table only if the server reports success.
	 */
	public void deleteItem()
	{
		String id = ClientUtils.getRowID(parentFrame, tableAddress, "Выберите адрес для удаления");
		if(id!=null)
		{
			if(JOptionPane.showConfirmDialog(this, "Удалить адреса?", "Удаление", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
			{
				Request request = new Request();
				request.setModule(module);
				request.setAction("DeleteContractAddress");
				request.setAttribute("id", id);
				request.setModuleID(mid);
				request.setContractID(cid);
				if(ClientUtils.checkStatus(parentFrame, getDocument(request)))
					setData();
			}
		}
	}

	private void tableAddress_mousePressed(MouseEvent e)
	{
		// Only a left-button double-click acts; single clicks and other buttons are ignored.
		if(e.getButton()==MouseEvent.BUTTON1 && e.getClickCount()==2) 
		{
			if(e.isAltDown() || e.isShiftDown() || e.isControlDown())
				netMove();
			else 
				editItem();
		}
	}

	/**
	 * Handles the editor card's buttons: "reset" reloads the editor's data, "ok" saves through the
	 * editor and returns to a refreshed table on success, and "cancel" returns without saving.
	 */
	private void bGControlPanel_02_actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		if("reset".equals(actionCommand))
		{
			getAddressEditor().setData();
		} else if("ok".equals(actionCommand))
		{
			// On a failed save the editor stays open, so the user can correct the input.
			if(ClientUtils.checkStatus(this, getAddressEditor().buttonOkClick()))
			{
				cardLayout1.show(mainPanel, "table");
				setData();
			}
		} else if("cancel".equals(actionCommand))
		{
			cardLayout1.show(mainPanel, "table");
		}
	}

	/**
	 * Same flow as the editor buttons but for the move panel, plus "help", which opens help keyed
	 * by the AddressEditor class name.
	 */
	private void bGControlPanel_01_actionPerformed(ActionEvent e)
	{
		String actionCommand = e.getActionCommand();
		if("reset".equals(actionCommand))
		{
			addressMove.setData();
		} else if("ok".equals(actionCommand))
		{
			if(ClientUtils.checkStatus(this, addressMove.buttonOkClick()))
			{
				cardLayout1.show(mainPanel, "table");
				setData();
			}
		} else if("cancel".equals(actionCommand))
		{
			cardLayout1.show(mainPanel, "table");
		} else if("help".equals(actionCommand))
		{
			openHelp(AddressEditor.class.getName());
		}
	}

	/**
	 * Creates the editor on first use; it is first called from jbInit during construction.
	 */
	protected AddressEditor getAddressEditor()
	{
		if(addressEditor == null)
		{
			addressEditor = new AddressEditor();
		}
		return addressEditor;
	}
}
