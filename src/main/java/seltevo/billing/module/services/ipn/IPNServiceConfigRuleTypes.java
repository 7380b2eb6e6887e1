/*
 * Lists IPN rule types in a table with an editor panel below it, both stacked in a GridBag panel
 * that fills the tab. New and edit both go through startEdit, which gives the editor an id, loads
 * it and shows it. Hiding the editor reloads the table through setData. init passes the frame,
 * module and mid to both this panel and the editor, and the setData and delete requests are built
 * from the module and mid.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class IPNServiceConfigRuleTypes extends ServiceConfigTabbedPanel {
	
	private BGTable table = new BGTable();
	private RuleTypeEditor editor = new RuleTypeEditor();
	
	public IPNServiceConfigRuleTypes() {
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		table.setHeader(rb_name, moduleDoc, "rule_type");
	}
	
	private void jbInit() throws Exception {
		ClientUtils.addShowCodeListener(table);
		editor.setBorder(new BGTitleBorder(" Редактор ") );
		// Both the minimum and preferred sizes are fixed at 300 pixels high, and the editor has
		// zero weights, so it keeps that height while the scrolled table above takes the remaining
		// space.
		editor.setMinimumSize(new Dimension(100, 300) );
		editor.setPreferredSize(new Dimension(100, 300) );
		editor.setVisible(false);
		// reload the table once the editor is closed
		editor.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				setData();
			}
		} );
		
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				table_mouseClicked(e);
			}
		});
		
		JPanel rulePanel = new JPanel();
		rulePanel.setLayout(new GridBagLayout() );
		rulePanel.add(new JScrollPane(table), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));
		rulePanel.add(editor, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));
		
		setLayout(new BorderLayout() );
		add(rulePanel);
	}

	public void setData() {
		Request request = new Request();
		request.setModule(module);
		request.setAction("RuleTypeTable");
		request.setModuleID(mid);
		
        Document doc = getDocument(request);
        // The rows are replaced only on a good status; otherwise the table keeps its old contents.
        if(ClientUtils.checkStatus(this, doc) ) {	       
        	table.updateData(XMLUtils.getElement(doc, "table"));
        }
	}
	
	public void newItem() {
		// "0" is the id passed for a rule type that does not exist yet.
		startEdit("0");
	}

	public void editItem() {
		id = ClientUtils.getRowID(this, table, "Выберите строку!");
		if(id != null)
			startEdit(id);
	}
	
	/**
	 * The id is set first so that setData loads that record. The editor is shown last, and its
	 * later hiding triggers the reload listener.
	 */
	private void startEdit(String id) {
		editor.setID(id);
		editor.setData();
		editor.setVisible(true);
	}

	public void deleteItem() {
		id = ClientUtils.getRowID(this, table, "Выберите строку!");
		// Because of short-circuit evaluation, no dialog appears when no row id is available. The
		// server delete runs only on YES, and the table is reloaded only if the status is good.
		if (id != null && JOptionPane.showConfirmDialog(this, "Удалить тип сервиса?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			Request request = new Request();
			request.setModule(module);
			request.setAction("DeleteRuleType");
			request.setModuleID(mid);
			request.setAttribute("id", id);
			
			if (ClientUtils.checkStatus(this, getDocument(request)))
				setData();
		}
	}
	
	public void init(JFrame frame, String module, int mid) {
		// super.init runs first so the panel's own frame, module and mid are set, and the editor
		// then receives the same values.
		super.init(frame, module, mid);
		editor.init(frame, module, mid);
	}
}
