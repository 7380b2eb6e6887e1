/*
 * A Swing panel for editing one contract's gate rule, with a tabbed pane (a control tab and a
 * rule-type history tab) above an OK/Cancel bar. setData loads the rule types from the server,
 * puts the user-defined type "0" first and, for an existing rule, loads its text and selects its
 * type. Type "0" or no selection means user mode: the raw rule is edited in the text area and the
 * tree is hidden. Any other type shows the tree, and the text area then shows read-only commands
 * that the server generates from the tree's rule. stopEdit saves whichever of the two is active,
 * and subclasses change the server actions and parameters through the protected hook methods.
 */
package seltevo.billing.module.services.ipn.editor;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.modules.ipn.client.contract.editor.GateRuleHistoryPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class ManadContractRuleEditor extends ContractRuleEditorPanel
{
	protected BGComboBox ruleType_CB = new BGComboBox();
	protected JTextArea rule_TA = new JTextArea();
	/**
	 * Created in initControlPanel, so init and setContractId rely on the constructor having run
	 * jbInit first.
	 */
	protected TreePanel treeScroll;
	protected JCheckBox ruleFilter = new JCheckBox();
	protected GateRuleHistoryPanel ruleTypeHistoryPanel = new GateRuleHistoryPanel();
	protected JPanel controlPanel;
	/**
	 * The rule text last loaded by setData after the getRule hook; setDataToTreeView hands it to
	 * the text area or to the tree, depending on the selected type.
	 */
	protected String ruleData;

	public ManadContractRuleEditor()
	{
		// Must exist before jbInit, which places it in the first tab and lets initControlPanel
		// fill it.
		controlPanel = new JPanel(new GridBagLayout());
		jbInit();
	}

	protected void jbInit()
	{
		setLayout(new GridBagLayout());

		JTabbedPane pane = new JTabbedPane();
		pane.add(controlPanel, "Управление");
		pane.add(ruleTypeHistoryPanel, "История изменения типов правил");

		add(pane, 	new GridBagConstraints(0, 0, 1, 1, 1, 1,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 0, 5), 0, 0));

		initControlPanel();

		BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
		add(okCancel, 	new GridBagConstraints(0, 1, 2, 1, 1, 0,
						GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
						new Insets(5, 0, 5, 5), 0, 0));

		okCancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Only the "ok" command saves; any other command from the button bar cancels.
				stopEdit(e.getActionCommand().equals("ok"));
			}
		});
	}

	protected void initControlPanel()
	{

		JPanel topPanel = createRulePanel();
		controlPanel.add(topPanel, 	new GridBagConstraints(0, 0, 1, 1, .5, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));

		treeScroll = new TreePanel(this);
		treeScroll.setMinimumSize(new Dimension(300, 100));
		treeScroll.setPreferredSize(new Dimension(400, 100));
		controlPanel.add(treeScroll, 	new GridBagConstraints(1, 0, 1, 2, 0, 1,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 0, 5), 0, 0));

		// Releasing the mouse over the tree regenerates the commands, so changes made in the tree
		// show up in the text area.
		treeScroll.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				updateCommands();
			}
		});

		JPanel commandPanel = getCommandPanel();
		controlPanel.add(commandPanel, 	new GridBagConstraints(0, 1, 1, 1, 1, 1,
								GridBagConstraints.CENTER, GridBagConstraints.BOTH,
								new Insets(0, 0, 0, 0), 0, 0));

		ruleType_CB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateCommands();
			}
		});
	}

	protected JPanel createRulePanel()
	{
		// The filter starts on, so the first load asks only for the rule types of the current gate
		// type.
		ruleFilter.setSelected(true);

		JPanel topPanel = new JPanel(new GridBagLayout());
		topPanel.add(ruleType_CB, 	new GridBagConstraints(1, 0, 1, 1, 1, 0,
										GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
										new Insets(0, 5, 0, 0), 0, 0));

		topPanel.add(ruleFilter, 	new GridBagConstraints(2, 0, 1, 1, 0, 0,
																GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
																new Insets(0, 0, 0, 0), 0, 0));

		topPanel.add(new JLabel("фильтр"), 	new GridBagConstraints(4, 0, 1, 1, 0, 0,
																GridBagConstraints.CENTER, GridBagConstraints.NONE,
																new Insets(0, 0, 0, 5), 0, 0));

		topPanel.setBorder(new BGTitleBorder(" Тип правила "));

		// Toggling the filter reloads the type list and the current rule through setData.
		ruleFilter.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setData();
			}
		});
		return topPanel;
	}

	protected JPanel getCommandPanel()
	{
		JPanel rulePanel = new JPanel(new GridBagLayout());
		rulePanel.setBorder(new BGTitleBorder(" Команды "));

		JScrollPane ruleScroll = new JScrollPane(rule_TA);
		rulePanel.add(ruleScroll, 	new GridBagConstraints(0, 0, 1, 1, 1, 1,
									GridBagConstraints.CENTER, GridBagConstraints.BOTH,
									new Insets(0, 5, 5, 5), 0, 0));

		return rulePanel;
	}

	@Override
	public void setData()
	{
		ruleType_CB.removeAllItems();
		treeScroll.setData();

		Request req = new Request();
		req.setModule(module);
		req.setModuleID(mid);
		// With the filter on, RuleTypeList is sent with the gate type id. Otherwise RuleTypeTable
		// returns every type, and its items are read from the first child of the table element.
		if(ruleFilter.isSelected())
		{
			req.setAction("RuleTypeList");
			req.setAttribute("gtid", gateTypeId);
		}
		else
		{
			req.setAction("RuleTypeTable");
		}

		Document doc = getDocument(req);
		if(ClientUtils.checkStatus(this, doc))
		{
			if(ruleFilter.isSelected())
			{
				ClientUtils.buildComboBox(ruleType_CB, XMLUtils.getElement(doc, "list"), "");
			}
			else
			{
				Element table = XMLUtils.getElement(doc, "table");
				Node data = table.getChildNodes().item(0);
				ClientUtils.buildComboBox(ruleType_CB, data, "");
			}
		}

		// Inserted after the list is built, so the user-defined entry is at index 0 even when the
		// type request fails.
		ruleType_CB.insertItemAt(new ComboBoxItem("0", "Пользовательское"), 0);

		// An id of "0" means a new rule, so nothing is fetched and user mode is selected.
		if(!"0".equals(id) )
		{
			req = new Request();
			req.setModule(module);
			req.setAction("GetContractRule");
			req.setModuleID(mid);
			req.setAttribute("id", id);
			doc = getDocument(req);
			if(ClientUtils.checkStatus(this, doc))
			{
				Element rule = XMLUtils.getElement(doc, "rule");
				String ruleType = rule.getAttribute("rtid");
				setRuleData(getRule(ClientUtils.linesToString(rule)));

				boolean found = false;
				// The loop matches on the item's object, which holds the type id. If the rule's
				// type is absent, for example because the gate-type filter left it out, its title
				// is fetched with GetRuleType and the item is appended so that the selection below
				// can find it.
				for(int i = 0 ; i < ruleType_CB.getItemCount() ; i++)
				{
					ComboBoxItem item = (ComboBoxItem) ruleType_CB.getItemAt(i);
					if(((String)item.getObject()).equals(ruleType))
					{
						found = true;
						break;
					}
				}

				if(!found)
				{
					req = new Request();
					req.setModule(module);
					req.setAction("GetRuleType");
					req.setModuleID(mid);
					req.setAttribute("id", ruleType);
					doc = getDocument(req);
					if(ClientUtils.checkStatus(this, doc))
					{
						Element ruleTypeEl = XMLUtils.getElement(doc, "rule_type");
						ruleType_CB.addItem(new ComboBoxItem(ruleType, ruleTypeEl.getAttribute("title")));
					}
				}

				ClientUtils.setComboBoxSelection(ruleType_CB,  ruleType);
			}
		}
		else
		{
			ClientUtils.setComboBoxSelection(ruleType_CB, "0");
		}

		// ruleData must be set before this call. updateCommands then switches the mode and
		// regenerates commands for the selected type.
		setDataToTreeView();
		updateCommands();

		ruleTypeHistoryPanel.setData();
	}

	protected void setDataToTreeView()
	{
		String ruleType = ClientUtils.getIDFromComboBox(ruleType_CB);
		// The same null-or-"0" test is used in updateCommands and stopEdit, so the loading,
		// display and saving paths always agree on the mode.
		if(ruleType == null || ruleType.equals("0"))
		{
			rule_TA.setText(ruleData);
		}
		else
		{
			treeScroll.setRule(ruleData);
		}
	}

	protected void updateCommands()
	{
		String ruleType = ClientUtils.getIDFromComboBox(ruleType_CB);
		if(ruleType == null || ruleType.equals("0"))
		{
			switchToUserMode();
		}
		else
		{
			// The tree's current rule is sent as address_list to build the read-only command text.
			updateCommandText(getGenerateAction(), rule_TA, ruleType, gateTypeId, treeScroll.getRule());
			switchToTypeMode();
		}

		updateUI();
	}

	/**
	 * Convenience overload that takes the gate type id from the field and the data from the tree.
	 */
	protected void updateCommandText(String action, JTextArea window, String ruleType)
	{
		updateCommandText(action, window, ruleType, gateTypeId, treeScroll.getRule());
	}

	protected void updateCommandText(String action, JTextArea window, String ruleType, String gateTypeId, String data)
	{
		Request req = new Request();
		req.setModule(module);
		req.setAction(action);
		req.setModuleID(mid);
		req.setAttribute("rtid", ruleType);
		req.setAttribute("address_list", data);
		req.setContractID(cid);
		req.setAttribute("gtid", gateTypeId);
		req.setAttribute("cid", cid);
		// Hook that lets subclasses add their own attributes before the request is sent.
		addGenerateParams(req);

		Document doc = getDocument(req);
		if(ClientUtils.checkStatus(this, doc))
		{
			// The text is replaced only on a successful reply, but the panel switches to type mode
			// either way.
			window.setText(ClientUtils.linesToString(XMLUtils.getElement(doc, "rule")));
		}

		switchToTypeMode();
		updateUI();
	}

	protected void switchToTypeMode()
	{
		rule_TA.setEditable(false);
		rule_TA.setEnabled(false);
		treeScroll.setVisible(true);
	}

	protected void switchToUserMode()
	{
		rule_TA.setEditable(true);
		rule_TA.setEnabled(true);
		treeScroll.setVisible(false);
	}

	protected void stopEdit(boolean save)
	{
		if(save)
		{
			String ruleType = ClientUtils.getIDFromComboBox(ruleType_CB);
			// The rule comes from the text area in user mode, otherwise from the tree.
			String rule = "";
			if(ruleType == null || ruleType.equals("0"))
			{
				rule = rule_TA.getText();
			}
			else
			{
				rule = treeScroll.getRule();
			}

			Request req = new Request();
			req.setModule(module);
			req.setAction(getUpdateAction());
			req.setModuleID(mid);
			req.setAttribute("id", id);
			req.setContractID(cid);
			req.setAttribute("fwid", gateId);
			req.setAttribute("rtid", ruleType);
			// A null result from the hook cancels the save without sending a request, and the
			// editor stays open.
			rule = addUpdateParams(rule);
			if(rule == null)
				return;

			req.setAttribute("rule", rule);

			// The gate list is shown again only after a successful save; cancelling always shows
			// it.
			if(ClientUtils.checkStatus(this, getDocument(req)))
			{
				contractGates.showGates();
			}
		}
		else
		{
			contractGates.showGates();
		}
	}

	protected String getUpdateAction()
	{
		return "UpdateContractRule";
	}

	protected String getGenerateAction()
	{
		return "GenerateRule";
	}

	/**
	 * Hook applied to the loaded rule text before it is stored; it returns the text unchanged
	 * here.
	 */
	protected String getRule(String rule)
	{
		return rule;
	}

	protected void addGenerateParams(Request req)
	{

	}

	protected String addUpdateParams(String rule)
	{
		return rule;
	}

	@Override
	public void  init(JFrame frame, String module, int mid)
	{
		super.init(frame, module, mid);
		// The tree panel gets the same frame, module and module id, so its own requests go to the
		// same module.
		treeScroll.init(frame, module, mid);
	}

	@Override
	public void setContractId(int id)
	{
		super.setContractId(id);
		treeScroll.setContractId(id);
	}

	@Override
	public void setGateId(String gateId)
	{
		super.setGateId(gateId);
		// The history panel takes the gate id as an int, so the string is parsed with
		// Utils.parseInt.
		ruleTypeHistoryPanel.setGateId(Utils.parseInt(gateId));
	}

	protected void setRuleData(String ruleData)
	{
		this.ruleData = ruleData;
	}
}
