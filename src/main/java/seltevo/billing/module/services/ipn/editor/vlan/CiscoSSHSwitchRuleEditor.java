/*
 * Edits a switch contract rule sent over SSH by adding two tabs to the shared Cisco switch editor.
 * The first is a read-only area showing the command generated for the chosen rule type. The second
 * is a table binding each contract address to a port and an optional MAC. setRuleData parses the
 * stored rule into a CiscoRule, and setData fills the table from today's contract address ranges
 * merged with that rule's ports and MACs, then refreshes the command text. On save the table rows
 * and treeScroll's rule are packed into one string for UpdateContractRule, and the parent's
 * stopEdit runs only after the server accepts it.
 */
package seltevo.billing.module.services.ipn.editor.vlan;

import seltevo.billing.common.IPUtils;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ModTreeNode;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.modules.ipn.common.bean.CiscoRule;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class CiscoSSHSwitchRuleEditor extends CiscoSwitchCommonRuleEditor
{
	/**
	 * Read-only area that updateCommands fills with the command text generated for the selected
	 * rule type.
	 */
	protected JTextArea ruleSwitch;
	private BGTable table;
	/**
	 * Parsed form of the stored rule, replaced by setRuleData; setData reads its ports and getIPs
	 * reads its addresses.
	 */
	private CiscoRule ciscoRule = new CiscoRule("");

	@Override
	protected void addSwitchTabs(JTabbedPane tabPane)
	{
		addRuleTab(tabPane);
		addAssociatingTab(tabPane);
	}

	private void addRuleTab(JTabbedPane tabPane)
	{
		JPanel switchPanel = new JPanel();
		switchPanel.setBorder(new BGTitleBorder(" Правило "));
		switchPanel.setLayout(new GridBagLayout());

		ruleSwitch = new JTextArea();
		JScrollPane scroll = new JScrollPane(ruleSwitch);
		switchPanel.add(scroll, new GridBagConstraints(
			0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 5, 5, 5), 0, 0));

		ruleSwitch.setEditable(false);
		ruleSwitch.setEnabled(false);

		tabPane.add(switchPanel, "Switch");
	}

	private void addAssociatingTab(JTabbedPane tabPane)
	{
		table = new BGTable();
		table.setHeader(rb_name, ClientUtils.getModuleDoc(getClass()), "ip_port_mac");

		JPanel tablePane = new JPanel();
		tablePane.setLayout(new GridBagLayout());

		JScrollPane scroll = new JScrollPane(table);
		tablePane.add(scroll, new GridBagConstraints(
			0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets(0, 5, 5, 5), 0, 0));

		tabPane.add(tablePane, "Привязка");
	}

	@Override
	public void setData()
	{
		super.setData();

		Request req = new Request();
		req.setModule(module);
		req.setAction("AddressContractInfo");
		req.setModuleID(mid);
		req.setContractID(cid);
		// The contract's addresses are always requested for the current date, formatted as
		// dd.MM.yyyy.
		req.setAttribute("date", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));

		Document mainDoc = getDocument(req);

		if(ClientUtils.checkStatus(this, mainDoc))
		{
			final Map<String, String> ipPort = new HashMap<String, String>();
			final Map<String, String> ipMac = new HashMap<String, String>();
			final StringTokenizer st = new StringTokenizer(ciscoRule.getPorts(), ";");

			while(st.hasMoreTokens())
			{
				final String token = st.nextToken().trim();
				final int firstPos = token.indexOf(':');
				int secondPos = -1;

				if(firstPos > 0)
					secondPos = token.indexOf(':', firstPos + 1);

				if(firstPos > 0)
				{
					if(secondPos > 0)
					{
						ipPort.put(token.substring(0, firstPos), token.substring(firstPos + 1, secondPos));
						ipMac.put(token.substring(0, firstPos), token.substring(secondPos + 1));
					}
					else
					{
						ipPort.put(token.substring(0, firstPos), token.substring(firstPos + 1));
					}
				}
			}

			table.removeRows();
			NodeList rows = XMLUtils.selectNodesFromDocElement(mainDoc, "/data/table/data/row");

			for(int i=0, size=rows.getLength(); i<size; i++)
			{
				Element row = (Element)rows.item(i);
				String addressRange = row.getAttribute("address_range");
				String comment = row.getAttribute("comment");
				String[] addresses = addressRange.split("\\s+\\-\\s+");

				if(addresses.length == 2)
				{
					long address1 = IPUtils.convertStringIPtoLong(addresses[0].trim(), 0);
					long address2 = IPUtils.convertStringIPtoLong(addresses[1].trim(), 0);

					if(!addresses[0].trim().equals("0.0.0.0") && !addresses[1].trim().equals("255.255.255.255"))
					{
						ModTreeNode rangeNode = new ModTreeNode();
						rangeNode.setAttribute("id", "0");
						rangeNode.setEn(true);
						rangeNode.setText(addressRange + " [" + comment +"]");
						rangeNode.setIcon("closed");

						if(address2-address1 > 200) // limit
							address2 = address1 + 200;

						for(long address=address1; address<=address2; ++address)
						{
							String addressString = IPUtils.convertLongIpToString(address);
							Vector<String> rowData = new Vector<String>();
							// The address fills the first two columns, and getIpInfo reads the
							// second. Port and MAC are appended only when known. A MAC is recorded
							// only together with a port, so it never lands in the port column.
							rowData.add(addressString);
							rowData.add(addressString);

							if(ipPort.get(addressString) != null)
								rowData.add(ipPort.get(addressString));

							if(ipMac.get(addressString) != null)
								rowData.add(ipMac.get(addressString));

							table.addRow(rowData);
						}
					}
				}
			}
		}

		// This runs even when the address lookup fails, so the command text is still refreshed.
		updateCommands();
	}

	protected void updateCommands()
	{
		super.updateCommands();

		final String ruleType = ClientUtils.getIDFromComboBox(ruleType_CB);

		// While no rule type or type "0" is selected, no command is generated and the switch area
		// is left untouched.
		if(ruleType != null && !ruleType.equals("0"))
			updateCommandText("CiscoSSHSwitchGenerateRule", ruleSwitch, ruleType, gateTypeId, ruleData);
	}

	protected void stopEdit(boolean save)
	{
		final String ruleType = ClientUtils.getIDFromComboBox(ruleType_CB);

		if(save)
		{
			// A null result means a MAC failed validation; the error dialog has already been
			// shown, and the editor stays open without sending anything.
			final String info = getIpInfo();

			if(info == null)
				return;

			Request req = new Request();
			req.setModule(module);
			req.setAction("UpdateContractRule");
			req.setModuleID(mid);
			req.setAttribute("id", id);
			req.setContractID(cid);
			req.setAttribute("fwid", gateId);
			req.setAttribute("rtid", ruleType);
			req.setAttribute("rule", info.toString());

			if(ClientUtils.checkStatus(this, getDocument(req)))
				super.stopEdit(save);
		}
		else
		{
			super.stopEdit(save);
		}
	}

	private String getIpInfo()
	{
		final StringBuilder rule = new StringBuilder();
		final int size = table.getRowCount();

		for(int i = 0; i < size; i++)
		{
			String addr = (String)table.getValueAt(i, 1);
			String port = (String)table.getValueAt(i, 2);
			String mac = (String)table.getValueAt(i, 3);

			// The MAC is checked before the port, so an invalid MAC aborts the whole save even on
			// a row that the port test would leave out. Colons are turned into '-' before the
			// check and in the written rule.
			if(!Utils.isEmptyString(mac))
			{
				mac = mac.trim();
				mac = mac.replace(':', '-');

				if(!Utils.checkMacAddres(mac))
				{
					JOptionPane.showMessageDialog(this, mac, "Неверный MAC адрес", JOptionPane.ERROR_MESSAGE);
					return null;
				}
			}

			// Only rows whose port parses above zero are written, as addr:port or addr:port:mac,
			// with ';' between rows.
			if(Utils.notBlankString(port) && Utils.parseInt(port) > 0)
			{
				port = port.trim();

				if(rule.length() > 0)
					rule.append(";");

				rule.append(addr);

				if(!Utils.isEmptyString(port))
				{
					rule.append(":");
					rule.append(port);
				}

				if(!Utils.isEmptyString(mac))
				{
					rule.append(":");
					rule.append(mac);
				}
			}
		}

		rule.append("#" + treeScroll.getRule());

		return rule.toString();
	}

	@Override
	protected String getIPs(String data)
	{
		// The data argument is ignored; the addresses come from the rule parsed in setRuleData.
		return ciscoRule != null ? ciscoRule.getAddresses() : "";
	}

	@Override
	protected void setRuleData(String ruleData)
	{
		super.setRuleData(ruleData);

		// The rule is parsed again on every call, so the ports that setData shows follow the
		// latest rule data.
		ciscoRule = new CiscoRule(ruleData);
	}

	@Override
	protected void addGenerateParams(Request req)
	{
		// Adds the gate id as "gid" to a generate request.
		req.setAttribute("gid", gateId);
	}
}
