/*
 * Manages IPN service links grouped into named plans, with a plan bar, a service and date filter,
 * the link table and an inline editor. A change to the plan, service or date calls setData, which
 * requests ServiceLinkInfo for the current plan, service and date and fills the table. Plan "0" is
 * a client-side default entry placed at the head of the plan list, and it cannot be deleted or
 * renamed. Opening the editor goes through startEdit, and hiding it runs stopEdit, which saves the
 * data, as well as setData. The plan and service lists are loaded on the first setData.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelDateNoB;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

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

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class IPNServiceConfigServiceLink extends ServiceConfigTabbedPanel
{
	/**
	 * Guard for init: false until the first setData loads the plan and service combo boxes, then
	 * true for the rest of the panel's life.
	 */
	private boolean wasInit = false;
	
	private ServiceLinkEditor editor = new ServiceLinkEditor();
	private BGTable table = new BGTable();
	/**
	 * planCb picks the current plan, and planTf holds the title typed for create and rename.
	 */
	private BGComboBox planCb = new BGComboBox();
	private BGTextField planTf = new BGTextField();
	private BGComboBox service_CB = new BGComboBox();
	private BGControlPanelDateNoB date = new BGControlPanelDateNoB();
	
	public IPNServiceConfigServiceLink()
	{
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		table.setHeader(rb_name, moduleDoc, "service_link");
		
		// This listener works alongside the stopEdit listener added in jbInit, so each hide of the
		// editor both saves through stopEdit and reloads the table.
		editor.addComponentListener(new ComponentAdapter()
		{
			public void componentHidden(ComponentEvent e)
			{
				setData();
			}
		});
		
		table.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Only a double click opens the row for editing.
				if (e.getClickCount() == 2) editItem();
			}
		});
		
		service_CB.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setData();
			}
		});
		
		// The date is set before its listener is attached below, so any event this may fire
		// reaches no setData before init has run.
		date.setDateCalendar(new GregorianCalendar());
		
		date.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setData();
			}
		});
		
		// These listeners are attached after jbInit, before any list data exists, and they first
		// fire when init fills and selects the combo boxes.
		planCb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setData();
			}
		});
	}
	
	private void jbInit() throws Exception
	{	
		this.setLayout(new GridBagLayout());

		// The editor stays hidden until startEdit shows it. It sits in row 3 with weighty 0, which
		// leaves the vertical spare space to the table in row 2.
		editor.setVisible(false);
		
		JPanel planPanel = new JPanel(new GridBagLayout());
		planPanel.setBorder(new BGTitleBorder(" План привязок "));
		
		JButton deleteButton = new JButton("Удалить");
		deleteButton.setMargin(new Insets(2, 2, 2, 2));
		
		JButton cloneButton = new JButton("Клонировать");
		cloneButton.setMargin(new Insets(2, 2, 2, 2));
		
		JButton createButton = new JButton("Создать");
		createButton.setMargin(new Insets(2, 2, 2, 2));
		
		JButton renameButton = new JButton("Переименовать");
		renameButton.setMargin(new Insets(2, 2, 2, 2));
		
		// The plan combo box and title field in column 0 take the spare width. Clone and delete on
		// row 0 act on the selected plan, while create and rename on row 1 use the typed title.
		planPanel.add(planCb,		new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		planPanel.add(planTf,			new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
		planPanel.add(cloneButton,	new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
		planPanel.add(deleteButton,	new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		planPanel.add(createButton,	new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));
		planPanel.add(renameButton,	new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		
        JPanel serviceFilterPanel = new JPanel(new GridBagLayout());
        serviceFilterPanel.setBorder(new BGTitleBorder(" Фильтр "));
                
        serviceFilterPanel.add(new JLabel("Услуга:"),
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        serviceFilterPanel.add(service_CB,
            new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        serviceFilterPanel.add(new JLabel("Дата:"), 				new GridBagConstraints(2, 0, 1, 1, 0, 0,
	        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        serviceFilterPanel.add(date, 
	        new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
			
		this.add(planPanel,				new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		this.add(serviceFilterPanel,	new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));      
        this.add(new JScrollPane(table),	new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0) );
		this.add(editor,				new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0) );
		
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				deletePlan();
			}
		});
		
		createButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				createPlan();
			}
		});
		
		renameButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				renamePlan();
			}
		});
		
		cloneButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				clonePlan();
			}
		});
		
		// save the edited link when the editor is closed
		editor.addComponentListener(new ComponentAdapter()
		{
			public void componentHidden(ComponentEvent e)
			{
				stopEdit();
			}
		});
	}
	
	public void setData()
	{
		// First call loads the plan and service lists; setSelectedIndex there fires the combo
		// listeners, which re-enter setData; wasInit is set before loading, so nested calls do
		// not reload the lists again.
		init();
		
		String planId = ClientUtils.getIDFromComboBox(planCb);
		
		Request req = new Request();
		req.setModule("ipn");
		req.setModuleID(mid);
		req.setAction("ServiceLinkInfo");
		req.setAttribute("plan", planId);
		
		// In the nested call that planCb fires during init, the service list is still empty, so no
		// sid is sent. After init, the "---" entry sends "0".
		ComboBoxItem service = (ComboBoxItem)service_CB.getSelectedItem();
		if(service != null)
			req.setAttribute("sid", (String)service.getObject());
		
		req.setAttribute("date", date.getDateString());
		Document doc = getDocument(req);
		
		if(ClientUtils.checkStatus(this, doc) ) {
			table.updateData(XMLUtils.getNode(doc, "table"));
		}
	}
	
	private void loadPlanList() {
		planCb.removeAllItems();
		
		Request req = new Request();
		req.setModule(module);
		req.setAction("ServiceLinkPlanList");
		req.setModuleID(mid);
		
		Document doc = getDocument(req);
		if(ClientUtils.checkStatus(this, doc)) {
			// On a bad status the list stays empty apart from the default entry added next.
			ClientUtils.buildComboBox(planCb, XMLUtils.getElement(doc, "list"), "");
		}
		
		// The default entry is inserted after building, so plan "0" is at index 0 whether or not
		// the request succeeded. Callers then select index 0 or a known id.
		planCb.insertItemAt(new ComboBoxItem("0", "План по умолчанию"), 0);
	}
	
	private void init() {
		if(wasInit == false) {
			wasInit = true;
			loadPlanList();
			planCb.setSelectedIndex(0);
			
			Request req = new Request();
			// The services come from the contract module's ModuleServices action for the same mid,
			// not from the ipn module.
			req.setModule("contract");
			req.setModuleID(mid);
			req.setAction("ModuleServices");
			Document doc = getDocument(req);
			if(ClientUtils.checkStatus(this, doc) ) {
				service_CB.setModel(ClientUtils.buildComboBox(XMLUtils.getNode(doc, "services"), ""));
			}
			// "---" with id "0" heads the service list and is selected, so the first full setData
			// runs with sid "0".
			service_CB.insertItemAt(new ComboBoxItem("0", "---"), 0);
			service_CB.setSelectedIndex(0);
		}
	}
	
	public void deleteItem() {
		// The id is read from the table with the key "id". Deleting needs a row and a YES answer,
		// and the table is reloaded only on a good status.
		String id = ClientUtils.getRowID(table, "id");
		if(id != null && JOptionPane.showConfirmDialog(this, "Удалить строку?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {		
			Request req = new Request();
			req.setModule("ipn");
			req.setAction("DeleteServiceLink");
			req.setModuleID(mid);
			req.setAttribute("id", String.valueOf(id));
			if(ClientUtils.checkStatus(this, getDocument(req)))
				setData();
		}
	}
	
	public void editItem() {
		String id = ClientUtils.getRowID(table, "id");
		if(id != null)
			startEdit(id);
	}
	
	public void newItem() {
		startEdit("new");
	}
	
	private void startEdit(String id) {
		// editor.init runs on each open, so the editor receives the current parent frame, module
		// "ipn" and mid.
		editor.init(this.getParentFrame(), "ipn", mid);
		editor.setID(id);
		// An existing link is fetched with GetServiceLink, and the editor receives the raw "data"
		// attribute of the service_link element. The editor is shown only if the request succeeds,
		// so a failure leaves it hidden. A new link starts with null data.
		if(!id.equals("new") ) {
			Request req = new Request();
			req.setModule(module);
			req.setAction("GetServiceLink");
			req.setModuleID(mid);
			req.setAttribute("id", id);

			Document doc = getDocument(req);
			if(ClientUtils.checkStatus(this, doc) ) {	
				Element serviceLink = XMLUtils.getElement(doc, "service_link");
				editor.setData(serviceLink.getAttribute("data") );
				editor.setVisible(true);
			}
		} else {
			editor.setData(null);
			editor.setVisible(true);
		}
	}

	/**
	 * Runs on every hide of the editor, and a null getData skips saving. Otherwise the data is
	 * sent with the editor's id and the plan selected at that moment, so the link lands in
	 * whichever plan is selected when the editor closes. On a bad status the editor is shown again
	 * so the edit is not lost.
	 */
	private void stopEdit() {
		if(editor.getData() != null) {
			Request req = new Request();
			req.setModule(module);
			req.setAction("UpdateServiceLink");
			req.setModuleID(mid);
			req.setAttribute("id", editor.getID() );
			req.setAttribute("data", editor.getData() );
			req.setAttribute("plan", ClientUtils.getIDFromComboBox(planCb) );
			
			Document doc = getDocument(req);		
			if(ClientUtils.checkStatus(this, doc) ) {
				setData();
			} else editor.setVisible(true);
		}
	}
	
	private void deletePlan() {
		String id = ClientUtils.getIDFromComboBox(planCb);
		// "0" is the client-side default entry, not a stored plan.
		if(id.equals("0")) {
			JOptionPane.showMessageDialog(this, "Нельзя удалить план по умолчанию", "Ошибка", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		if(JOptionPane.showConfirmDialog(this, "Удалить план?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			Request req = new Request();
			req.setModule(module);
			req.setAction("ServiceLinkPlanDelete");
			req.setModuleID(mid);
			req.setAttribute("id", id);
			
			Document doc = getDocument(req);		
			if(ClientUtils.checkStatus(this, doc) ) {
				// The deleted plan is gone, so the list is reloaded and the default plan is
				// selected before setData shows its links.
				loadPlanList();
				planCb.setSelectedIndex(0);
				setData();
			}
		}
	}
	
	private void clonePlan() {
		String id = ClientUtils.getIDFromComboBox(planCb);
		
		// Any selected plan can be cloned, the default "0" included. The "id" attribute on the
		// response root names the new plan, which is selected after the list is reloaded.
		if(JOptionPane.showConfirmDialog(this, "Клонировать план?", "Клонирование", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			Request req = new Request();
			req.setModule(module);
			req.setAction("ServiceLinkPlanClone");
			req.setModuleID(mid);
			req.setAttribute("id", id);
			
			Document doc = getDocument(req);
			if(ClientUtils.checkStatus(this, doc) ) {
				id = doc.getDocumentElement().getAttribute("id");
				loadPlanList();
				ClientUtils.setComboBoxSelection(planCb, id);
				setData();
			}
		}
	}
	
	private void createPlan() {
		String title = planTf.getText();
		
		// A blank title is rejected before any request is sent.
		if(Utils.isBlankString(title)) {
			JOptionPane.showMessageDialog(this, "Введите название плана!", "Ошибка", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		Request req = new Request();
		req.setModule(module);
		req.setAction("ServiceLinkPlanUpdate");
		req.setModuleID(mid);
		// Sending id 0 to ServiceLinkPlanUpdate is how a plan is created here, while renamePlan
		// sends a real id to the same action. The new plan's id comes back on the response root
		// and is selected.
		req.setAttribute("id", 0);
		req.setAttribute("title", title);
		
		Document doc = getDocument(req);
		if(ClientUtils.checkStatus(this, doc) ) {
			String id = doc.getDocumentElement().getAttribute("id");
			loadPlanList();
			ClientUtils.setComboBoxSelection(planCb, id);
			setData();
		}
	}
	
	private void renamePlan() {
		String id = ClientUtils.getIDFromComboBox(planCb);
		String title = planTf.getText();
		
		if(Utils.isBlankString(title)) {
			JOptionPane.showMessageDialog(this, "Введите название плана!", "Ошибка", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The title is checked before the id, so a blank title on the default plan reports the
		// title error.
		if(id.equals("0") ) {
			JOptionPane.showMessageDialog(this, "Невозможно переименовать план по умолчанию!", "Ошибка", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		Request req = new Request();
		req.setModule(module);
		req.setAction("ServiceLinkPlanUpdate");
		req.setModuleID(mid);
		req.setAttribute("id", id);
		req.setAttribute("title", title);
		
		Document doc = getDocument(req);
		// On success the list is reloaded and the renamed plan is reselected by its unchanged id.
		if(ClientUtils.checkStatus(this, doc) ) {
			loadPlanList();
			ClientUtils.setComboBoxSelection(planCb, id);
		}
	}
}
