/*
 * Builds a checkable tree of sources and their interfaces from the server's "IfaceTree" reply for
 * a chosen date, and lets callers read or preset the checked items as one code string. setData
 * sends the request, and buildTree rebuilds everything under the fixed root when the reply's
 * status check passes. The root is expanded afterwards in either case. Changing the date rebuilds
 * the tree but keeps whatever was checked.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.CheckTree;
import seltevo.billing.module.common.ModTreeNode;
import seltevo.billing.module.common.Request;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Панель выбора интерфейсов.
 */
public class RangeIfacePanel extends BGPanel {
	
	private boolean showDate=true; 
	private CheckTree tree;
	private ModTreeNode rootNode;
	/**
	 * Starts at the current date once the constructor sets its calendar.
	 */
	private BGControlPanelDateNoB sourceDate = new BGControlPanelDateNoB();
		
	
	public RangeIfacePanel() {
		this(true);
	}

	public RangeIfacePanel(boolean showDate) {
		rootNode = new ModTreeNode();
		rootNode.setAttribute("id", "0");
		rootNode.setAttribute("type", "1");
		rootNode.setText("Все источники");
		rootNode.setIcon("closed");
		tree = new CheckTree(rootNode);
		sourceDate.setDateCalendar(new GregorianCalendar());
		// Assigned before jbInit because jbInit reads it to decide whether to lay out the date
		// row.
		this.showDate = showDate;
		jbInit();
	}
	
	private void jbInit() {
		setLayout(new GridBagLayout());
		
		if(showDate) {
			add(new JLabel("Отобразить на дату: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
			add(sourceDate, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		}
		JScrollPane treeScroll = new JScrollPane();
		treeScroll.setViewportView(tree);
		
		add(treeScroll, new GridBagConstraints(0, 1, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		
		sourceDate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The checked codes are saved before setData rebuilds the nodes and restored
				// afterwards, so interfaces that still exist on the new date stay checked.
				String ifaces = tree.getCodes();
				setData();
				tree.setCodes(ifaces);
				tree.updateUI();
			}
		});
	}
	
	@Override
	public void setData() {
		Request req = new Request();
		req.setModule(module);
		req.setAction("IfaceTree");
		req.setModuleID(mid);
		// With the date row hidden, the request always uses today's date.
		req.setAttribute("date", showDate ? sourceDate.getDateString() : TimeUtils.formatDate(new Date()));
		Document doc = getDocument(req);
		if(ClientUtils.checkStatus(this, doc)) {
			buildTree(doc);
		}
		tree.expandPath(new TreePath(rootNode.getPath()));
	}
	
	private void buildTree(Document doc) {
		// Clearing first makes each reply replace the tree instead of adding to it; when the
		// status check fails this is never reached and the old nodes stay.
		rootNode.removeAllChildren();
		
		NodeList sourceList = doc.getElementsByTagName("source");
		int size = sourceList.getLength();
		for(int i=0; i<size; i++) {
			Element source = (Element)sourceList.item(i);
			String id = source.getAttribute("id");
			String title = source.getAttribute("title");
			
			ModTreeNode sourceNode = new ModTreeNode();
			// Every source node gets id "0", unlike the interfaces under it.
			sourceNode.setAttribute("id", "0");
			sourceNode.setText(title);
			sourceNode.setIcon("closed");
			rootNode.add(sourceNode);
			
			// getElementsByTagName gathers all iface descendants of this source element, at any
			// depth.
			NodeList ifaceList = source.getElementsByTagName("iface");
			int ifaceSize = ifaceList.getLength();
			for(int j=0; j<ifaceSize; j++) {
				Element iface = (Element)ifaceList.item(j);
				
				ModTreeNode ifaceNode = new ModTreeNode();
				// The source id is joined to the interface id, so source "3" with interface "7"
				// yields "3_7"; the same interface id under two sources still gives two distinct
				// codes.
				ifaceNode.setAttribute("id", id+"_"+iface.getAttribute("id"));
				ifaceNode.setText(iface.getAttribute("title"));
				ifaceNode.setIcon("leaf");
				sourceNode.add(ifaceNode);
			}
		}
	}

	public void setIfaces(String ifaces) {
		tree.setCodes(ifaces);
	}
	
	public String getIfaces() {
		return tree.getCodes();
	}
}
