/*
 * Shows the IPN pattern rules in a table, with a RulePatternEditor beneath it that stays hidden
 * until a row is opened. New and edit both initialise the editor with the parent frame, module
 * "ipn" and mid, give it an id, load it and show it. Hiding the editor fires the component
 * listener that reloads the list through setData. Delete sends the selected row id to the server
 * and then reloads the table.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;

public class IPNServiceConfigRulePatterns extends ServiceConfigTabbedPanel
{	
	RulePatternEditor rulePatternEditor = new RulePatternEditor();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();	
	JScrollPane jScrollPane2 = new JScrollPane();
	BGTable table = new BGTable();
	
	public IPNServiceConfigRulePatterns()
	{		
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		table.setHeader(rb_name, "rule");
		// The editor is hidden from the start, and the listener below reacts only to later hides,
		// so each time the editor closes a fresh PatternRuleList request is sent.
		rulePatternEditor.setVisible(false);
		// reload the table once the editor is closed
		rulePatternEditor.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				setData();
			}
		} );
	}
	
	private void jbInit() throws Exception
	{		
		this.setLayout(gridBagLayout1);
		table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				table_mouseClicked(e);
			}
		});
		this.add(jScrollPane2,
					new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
											GridBagConstraints.CENTER,
											GridBagConstraints.BOTH,
											new Insets(0, 0, 0, 0), 0, 0));
		jScrollPane2.getViewport().add(table, null);
		// The editor sits in row 1 with zero weights, so the scrolled table in row 0 takes all the
		// spare space and the editor keeps its own size.
		this.add(rulePatternEditor,
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.BOTH,
										new Insets(5, 5, 5, 5), 0, 0));		
	}
	
	public void setData()
	{
		Request request = new Request();
		request.setModule("ipn");
		request.setModuleID(mid);
		request.setAction("PatternRuleList");
		request.setModuleID(mid);
		setDocument(getDocument(request));
	}
	
	public void setDocument(Document doc)
	{
		// On a failed status the method returns early and the table keeps its previous rows.
		if (!ClientUtils.checkStatus(this, doc)) return;
		table.updateData(XMLUtils.getNode(doc, "table"));
	}
	
	public void newItem()
	{
		rulePatternEditor.init(parentFrame, "ipn", mid);
		// "new" is the id given to the editor for a record not yet stored; editItem passes the
		// selected row's id instead.
		rulePatternEditor.setID("new");
		rulePatternEditor.setData();
		rulePatternEditor.setVisible(true);
	}
	
	public void editItem()
	{
		// getRowID yields null when no row id is available, and the method then does nothing; the
		// result is kept in the inherited id field.
		id = ClientUtils.getRowID(this, table,
                "Выберите строку");
        if (id == null) return;
		
		rulePatternEditor.init(parentFrame, "ipn", mid);
		rulePatternEditor.setID(id);
		rulePatternEditor.setData();
		rulePatternEditor.setVisible(true);
	}
	
	public void deleteItem()
	{
		id = ClientUtils.getRowID(this, table,
                "Выберите строку");
        if (id == null) return;
		
		Request request = new Request();
		request.setModule("ipn");
		request.setModuleID(mid);
		request.setAction("DeletePatternRule");
		// The row id travels as the attribute "pid", and the table is reloaded whatever
		// checkStatus reports.
		request.setAttribute("pid", id);
		Document doc = getDocument(request);
		ClientUtils.checkStatus(this, doc);
		setData();
	}
}
