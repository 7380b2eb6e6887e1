/*
 * Manages the gates attached to one contract, switching among three CardLayout cards. The view
 * card holds a global status combo, the gate list and a status table. The select card picks a new
 * gate, and the editor card holds a rule editor built on demand. setData fills the view card from
 * one request. New, edit, delete and list double-clicks either send a request and reload, or move
 * to another card. The fl flag keeps selections made from code in the status combo from sending a
 * status change to the server.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;
import seltevo.billing.module.services.ipn.editor.ContractRuleEditorPanel;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 *
 * Шлюзы , привязанные к договору
 *
 *
 */
public class ContactGatePanel extends ServicePanel
{
	private CardLayout cardLayout = new CardLayout();
	private BGTable tableStatus = new BGTable();
	/**
	 * Each combo item pairs a status code, stored as a string, with a label. The list order
	 * differs from numeric order, since code 4 comes before 3.
	 */
	private JComboBox gateStatus = new JComboBox();
	private JList gatesList = new JList();

	private GateSelectPanel gateSelectPanel = new GateSelectPanel("GateInfo");

	private ContractRuleEditorPanel ruleEditor;

	public ContactGatePanel()
	{
		// Layout errors are printed and construction continues with the setup below.
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		tableStatus.setHeader(rb_name, "contract_status");

		gateStatus.setModel(new DefaultComboBoxModel());
		gateStatus.addItem(new ComboBoxItem(String.valueOf(0), "Открыт"));
		gateStatus.addItem(new ComboBoxItem(String.valueOf(1), "Закрыт"));
		gateStatus.addItem(new ComboBoxItem(String.valueOf(2), "Заблокирован"));
		gateStatus.addItem(new ComboBoxItem(String.valueOf(4), "Жесткая блокировка"));
		gateStatus.addItem(new ComboBoxItem(String.valueOf(3), "Удален"));
		// Items are added and preselected before the action listener is attached, so filling the
		// combo here never sends a status request.
		gateStatus.setSelectedIndex(0);

		gatesList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				gatesList_mouseClicked(e);
			}
		});

		gateStatus.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				gateStatusChanged();
			}
		});

		cardLayout.show(this, "view");
	}

	private void jbInit() throws Exception
	{
		setLayout(cardLayout);

		JPanel gateStatusPanel = new JPanel();
		JPanel gateListPanel = new JPanel();
		JPanel leftPanel = new JPanel();
		JPanel rightPanel = new JPanel();
		JScrollPane tableStatusScroll = new JScrollPane();
		JScrollPane gateListScroll = new JScrollPane();

		rightPanel.setLayout(new GridBagLayout());
		leftPanel.setLayout(new GridBagLayout());

		gateStatusPanel.setLayout(new GridBagLayout());
		gateStatusPanel.setBorder(new BGTitleBorder("Глобальное состояние шлюзов"));
		gateListPanel.setLayout(new GridBagLayout());
		gateListPanel.setBorder(new BGTitleBorder(" Шлюзы "));

		JSplitPane jSplitPane1 = new JSplitPane();
		jSplitPane1.setDividerSize(5);
		jSplitPane1.setLastDividerLocation(200);

		rightPanel.setBorder(new BGTitleBorder(" Статистика состояния шлюза "));

		gatesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		jSplitPane1.add(leftPanel, "left");
		leftPanel.add(gateStatusPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		jSplitPane1.add(rightPanel, "right");
		rightPanel.add(tableStatusScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		tableStatusScroll.setViewportView(tableStatus);
		leftPanel.add(gateListPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		gateListPanel.add(gateListScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		gateListScroll.setViewportView(gatesList);

		gateStatusPanel.add(gateStatus, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

		add(jSplitPane1, "view");
		add(gateSelectPanel, "select");

		// On ok, the rule, gate and gate type chosen in the select panel go straight to gateEdit,
		// which opens the editor card. Any other command returns to the view card.
		gateSelectPanel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(e.getActionCommand().equals("ok"))
				{
					gateEdit(gateSelectPanel.getRuleId(), gateSelectPanel.getGateId(), gateSelectPanel.getGateTypeId());
				}
				else
				{
					cancelPressed();
				}
			}
		});
	}

	private void cancelPressed()
	{
		cardLayout.show(this, "view");
	}

	public void setData()
	{
		// If either the contract id or the module id is -1, no request is sent and the widgets
		// keep their current contents.
		if(cid == -1 || mid == -1)
		{
			return;
		}

		Request request = new Request();
		request.setModule(module);
		request.setContractID(cid);
		request.setModuleID(mid);

		request.setAction("GateContractInfo");

		Document doc = getDocument(request);
		if(!ClientUtils.checkStatus(parentFrame, doc))
		{
			return;
		}

		// One GateContractInfo response fills all three widgets: the table from the table node,
		// the combo from the gate node's status attribute (defaulting to "0"), and the list from
		// the gates node.
		tableStatus.updateData(XMLUtils.getNode(doc, "table"));
		showGateStatus(XMLUtils.getAttributeValue(XMLUtils.getNode(doc, "gate"), "status", "0"));
		ClientUtils.buildList(gatesList, XMLUtils.getNode(doc, "gates"));
	}

	public void newItem()
	{
		gateSelectPanel.init(parentFrame, module, mid);
		gateSelectPanel.setContractId(cid);
		gateSelectPanel.setData();

		cardLayout.show(this, "select");
	}

	public void editItem()
	{
		if(gatesList.getSelectedIndex() < 0)
		{
			JOptionPane.showMessageDialog(parentFrame, "Выберите шлюз для редактирования",
				"Сообщение", JOptionPane.ERROR_MESSAGE);
			return;
		}

		ListItem gate = (ListItem)gatesList.getSelectedValue();
		// Each list item carries the rule id plus the gate id and gate type id that gateEdit needs
		// to build and set up the right editor.
		String id	  = (String)gate.getAttribute("id");
		String gateId	 = (String)gate.getAttribute("gid");
		String gateTypeId = (String)gate.getAttribute("gtid");

		gateEdit(id, gateId, gateTypeId);
	}

	public void deleteItem()
	{
		if(gatesList.getSelectedIndex() < 0)
		{
			JOptionPane.showMessageDialog(parentFrame, "Выберите шлюз для удаления",
				"Сообщение", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if(JOptionPane.showConfirmDialog(this, "Удалить шлюз?", "Удаление",
			JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			// Only the rule id is sent for deletion. On success the view reloads, so the deleted
			// gate disappears from the list.
			String id = (String)((ListItem)gatesList.getSelectedValue()).getAttribute("id");

			Request request = new Request();
			request.setModule(module);
			request.setModuleID(mid);
			request.setAction("DeleteContractRule");
			request.setAttribute("id", id);
			request.setContractID(cid);

			Document doc = getDocument(request);

			if(ClientUtils.checkStatus(parentFrame, doc))
			{
				setData();
			}
		}
	}

	private void showGateStatus(String status)
	{
		// Setting the combo from code fires its action listener. Clearing fl first makes
		// gateStatusChanged ignore that event, and setting it back afterwards lets user changes
		// through again.
		fl = false;
		ClientUtils.setComboBoxSelection(gateStatus, status);
		fl = true;
	}

	private void gateStatusChanged()
	{
		// Acts only on user selections. After SetContractStatus succeeds, the combo is set to the
		// status the server returned and the whole view reloads.
		if(fl)
		{
			Request request = new Request();
			request.setModule(module);
			request.setContractID(cid);
			request.setModuleID(mid);
			request.setAction("SetContractStatus");
			request.setAttribute("status", ((ComboBoxItem)gateStatus.getSelectedItem()).getObject());

			Document doc = getDocument(request);

			if(!ClientUtils.checkStatus(parentFrame, doc))
			{
				return;
			}

			Node gate = XMLUtils.getNode(doc, "gate");
			showGateStatus(XMLUtils.getAttributeValue(gate, "status", "0"));
			setData();
		}
	}

	private void gatesList_mouseClicked(MouseEvent e)
	{
		// Only a double click with the left button opens the editor. Other buttons and single
		// clicks are ignored.
		if((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
		{
			return;
		}

		if(e.getClickCount() != 2)
		{
			return;
		}

		editItem();
	}

	public void gateEdit(String ruleId, String gateId, String gateTypeId)
	{
		// The previous editor card is removed before a new one is built, so the layout never holds
		// more than one editor.
		if(ruleEditor != null)
		{
			remove(ruleEditor);
		}

		Request req = new Request();
		req.setModule(module);
		req.setAction("GateTypeClasses");
		req.setModuleID(mid);
		req.setAttribute("gtid", gateTypeId);
		Document doc = getDocument(req);

		if(ClientUtils.checkStatus(this, doc))
		{
			Element classes = XMLUtils.getElement(doc, "classes");
			String className = classes.getAttribute("user_rule");
			// The server chooses the editor class: the classes element's user_rule attribute names
			// the class, which is instantiated as a ContractRuleEditorPanel. It then receives this
			// panel, the contract, rule, gate and gate type, and loads its data before its card is
			// shown.
			ruleEditor = (ContractRuleEditorPanel)Utils.newInstance(className, ContractRuleEditorPanel.class);
			ruleEditor.setContractGates(this);
			ruleEditor.init(parentFrame, module, mid);
			ruleEditor.setContractId(cid);
			ruleEditor.setID(ruleId);
			ruleEditor.setGateId(gateId);
			ruleEditor.setGateTypeId(gateTypeId);
			ruleEditor.setData();

			add(ruleEditor, "editor");
			cardLayout.show(this, "editor");
		}
	}

	/**
	 * The rule editor receives this panel through setContractGates. This method returns to the
	 * view card and reloads the gate data.
	 */
	public void showGates()
	{
		cardLayout.show(this, "view");
		setData();
	}
}
