/*
 * Shows the contract's IP addresses and networks as two checkable trees in separate tabs, with an
 * optional date sent along with the lookup. setData clears both trees and fills them through two
 * AddressContractInfo requests, addresses first and networks second. Toggling the date checkbox
 * asks the owning editor to reload. A rule is the address tree's codes and the network tree's
 * codes joined by ';': setRule splits it and getRule rebuilds it. Mouse listeners are attached to
 * the trees rather than to the panel.
 */
package seltevo.billing.module.services.ipn.editor;

import seltevo.billing.common.IPUtils;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.CheckTree;
import seltevo.billing.module.common.ModTreeNode;
import seltevo.billing.module.common.Request;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class TreePanel extends BGPanel
{
	/**
	 * Root nodes are created once while the GUI is built; setData only replaces their children and
	 * hands the same nodes back to the trees.
	 */
	protected CheckTree addressTree;
	protected ModTreeNode addressRootNode;

	protected CheckTree netTree;
	protected ModTreeNode netRootNode;

	private JCheckBox	dateCheck			= new JCheckBox();
	private BGControlPanelDate	datePanel	= new BGControlPanelDate();
	/**
	 * Editor that owns this panel; the date checkbox calls its setData to trigger a reload.
	 */
	private ContractRuleEditorPanel parent;

	public TreePanel(ContractRuleEditorPanel parent)
	{
		// parent is assigned after the GUI is built, which works because the checkbox listener
		// reads it only when it fires.
		initGUI();
		this.parent = parent;
	}

	private void initGUI()
	{
		JTabbedPane tabPane = new JTabbedPane();

		JPanel addressPanel = createAddressPanel();
		tabPane.add(addressPanel, "Адреса");

		JPanel netPanel = createNetPanel();
		tabPane.add(netPanel, "Сети");

		setLayout(new GridBagLayout());
		JPanel sourcePanel = createSourcePanel();
		// The tabs sit in row 1 with both weights at 1.0, so they take all extra space; the date
		// row above stretches only horizontally.
		add(tabPane,
			new GridBagConstraints(
			0, 1, 1, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		add(sourcePanel,
			new GridBagConstraints(
			0, 0, 1, 1, 1.0, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
	}

	private JPanel createSourcePanel()
	{
		JPanel sourcePanel = new JPanel(new GridBagLayout());

		dateCheck.setToolTipText("");
		dateCheck.setText("Показать на момент:");
		datePanel.setBorder(null);
		dateCheck.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					parent.setData();
				}
			});
		sourcePanel.add(dateCheck,
			new GridBagConstraints(
				0, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 0), 0, 0));
		sourcePanel.add(datePanel,
			new GridBagConstraints(
				1, 0, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
		// An empty filler with horizontal weight 1.0 takes the spare width, keeping the checkbox
		// and date pinned to the left.
		sourcePanel.add(new JPanel(),
			new GridBagConstraints(
				2, 0, 1, 1, 1.0, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

		return sourcePanel;
	}

	private JPanel createAddressPanel()
	{
		addressRootNode = initRootNode();
		addressRootNode.setText("Адреса");
		addressTree = new CheckTree(addressRootNode);

		JPanel addressPanel = new JPanel();
		addressPanel.setLayout(new BorderLayout());

		JScrollPane scroll = new JScrollPane(addressTree);
		addressPanel.add(scroll, BorderLayout.CENTER);

		return addressPanel;
	}

	/**
	 * Both roots are set up alike, with id "0", type "1" and en false, whereas every node added
	 * under them sets en true.
	 */
	private ModTreeNode initRootNode()
	{
		ModTreeNode rootNode = new ModTreeNode();
		rootNode.setAttribute("id", "0");
		rootNode.setEn(false);
		rootNode.setAttribute("type", "1");
		rootNode.setIcon("closed");
		return rootNode;
	}

	private JPanel createNetPanel()
	{
		netRootNode = initRootNode();
		netRootNode.setText("Сети");
		netTree = new CheckTree(netRootNode);

		JPanel netPanel = new JPanel();
		netPanel.setLayout(new BorderLayout());

		JScrollPane scroll = new JScrollPane(netTree);
		netPanel.add(scroll, BorderLayout.CENTER);

		return netPanel;
	}

	public void setData()
	{
		addressRootNode.removeAllChildren();
		netRootNode.removeAllChildren();

		Request req = new Request();

		// The date is sent only when the box is checked and a date is entered; otherwise the
		// request carries no date.
		if(dateCheck.isSelected() && !Utils.isEmptyString(datePanel.getDateString()))
			req.setAttribute("date", datePanel.getDateString());

		// One Request is shared by both calls, and updateAddresses sets "net" on it without ever
		// clearing it, so the address load has to run before the network load.
		updateAddresses(false, req);
		updateAddresses(true, req);
	}

	private void updateAddresses(boolean isNet, Request req)
	{
		req.setModule(module);
		req.setAction("AddressContractInfo");
		req.setModuleID(mid);
		req.setContractID(cid);

		if(isNet)
			req.setAttribute("net", "true");

		Document doc = getDocument(req);

		if(ClientUtils.checkStatus(this, doc))
		{
			NodeList rows = XMLUtils.selectNodesFromDocElement(doc, "/data/table/data/row");

			for(int i=0, size=rows.getLength(); i<size; i++)
			{
				Element row = (Element)rows.item(i);
				String addressRange = row.getAttribute("address_range");
				String comment = row.getAttribute("comment");

				if(!isNet)
				{
					// Address rows hold a range such as "a - b". A row that does not split into
					// exactly two parts is skipped.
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
							addressRootNode.add(rangeNode);

							// The cap keeps at most 201 leaves per range. For example, a range
							// whose end is 510 above its start is cut to start plus 200.
							if(address2-address1 > 200) // limit
								address2 = address1 + 200;

							for(long address=address1; address<=address2; ++address)
							{
								ModTreeNode addressNode = new ModTreeNode();
								// Leaf ids hold the address as a decimal number, while the text
								// shows it in dotted form.
								addressNode.setAttribute("id", String.valueOf(address));
								addressNode.setEn(true);
								addressNode.setText(IPUtils.convertLongIpToString(address));
								rangeNode.add(addressNode);
							}
						}
					}
				}
				else
				{
					// Network rows hold "ip/mask". The node id stores the ip converted to a
					// number, then "/" and the mask unchanged, and no leaf nodes are added under
					// it.
					String[] parts = addressRange.split("/");

					if(parts.length == 2)
					{
						String ip = parts[0];
						String mask = parts[1];

						ModTreeNode rangeNode = new ModTreeNode();
						rangeNode.setAttribute("id", IPUtils.convertStringIPtoLong(ip, 0) + "/" + mask);
						rangeNode.setEn(true);
						rangeNode.setText(addressRange + " [" + comment +"]");
						rangeNode.setIcon("closed");
						netRootNode.add(rangeNode);
					}
				}
			}

			// A tree is handed its root and expanded only after a successful status; on failure
			// setTreeTopNode is not called for that tree.
			if(!isNet)
			{
				addressTree.setTreeTopNode(addressRootNode);
				addressTree.expandPath(new TreePath(addressRootNode.getPath()));
			}
			else
			{
				netTree.setTreeTopNode(netRootNode);
				netTree.expandPath(new TreePath(netRootNode.getPath()));
			}
		}
	}

	public void setAddressCodes(String data)
	{
		addressTree.setCodes(data);
	}

	public String getAddressCodes()
	{
		return addressTree.getCodes();
	}

	public void setNetCodes(String data)
	{
		netTree.setCodes(data);
	}

	public String getNetCodes()
	{
		return netTree.getCodes();
	}

	@Override
	public void addMouseListener(MouseListener listener)
	{
		addressTree.addMouseListener(listener);
		netTree.addMouseListener(listener);
	}

	public void setRule(String data)
	{
		// split drops trailing empty strings. "A;" gives only an address part and leaves nets
		// empty, while ";B" gives an empty address part and nets "B".
		String[] parts = data.split(";");
		String addresses = "", nets = "";

		if(parts.length > 0) addresses = parts[0];
		if(parts.length > 1) nets = parts[1];

		setAddressCodes(addresses);
		setNetCodes(nets);
	}

	public String getRule()
	{
		return getAddressCodes() + ";" + getNetCodes();
	}
}
