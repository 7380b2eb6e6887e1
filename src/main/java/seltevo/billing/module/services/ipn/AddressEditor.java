/*
 * Swing panel that edits one IP address range record of a contract in the "ipn" module: addresses,
 * port range, validity period, object, interfaces, comment, a service-link plan and a table of
 * personal service links. setData loads the record with a GetContractAddress request, loading the
 * interface and plan lists first on the initial call, and setDocument fills the controls from the
 * reply. buttonOkClick checks the form, sends UpdateContractAddress and returns the reply, or
 * returns null after showing a message. Service-link rows go through an inline editor: newItem or
 * editItem sets currentEditRow and shows it, and hiding it writes the result back. A card layout
 * swaps the parameters tab between the form and a resource picker that can fill the addresses and
 * start date.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.common.IPUtils;
import seltevo.billing.module.admin.resource.IPResourceSelectPanel;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPeriod;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.services.ServicePanel;

import java.awt.CardLayout;
import java.awt.Dimension;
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
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGControlPanelTextArea;

public class AddressEditor extends ServicePanel {
    /**
     * Module name put into every request and handed to the sub-panels' init calls.
     */
    private String module = "ipn";

    protected String[] oldValue = new String[4];
    /**
     * Optional extra attributes for the update request. Each is sent only when non-null, and this
     * class never assigns either of them.
     */
    protected String sid;
    protected String direct;

    /**
     * Object choices. buildObjectCombo refills it, with the showAllObj checkbox state as its flag
     * and the id to select.
     */
    private BGComboBox object_CB = new BGComboBox();
    private JCheckBox showAllObj = new JCheckBox("Показать все объекты");
    private BGControlPanelTextArea comment = new BGControlPanelTextArea();
    private BGControlPanelPeriod periodPanel = new BGControlPanelPeriod();
    private IntTextField port1 = new IntTextField();
    private IntTextField port2 = new IntTextField();
    private RangeIfacePanel ifacePanel = new RangeIfacePanel();

    private BGComboBox serviceLinkPlanCb = new BGComboBox();
    private BGTable serviceLinkTable = new BGTable();
    private ServiceLinkEditor serviceLinkEditor = new ServiceLinkEditor();

    /**
     * Row that the link editor is working on. A value of -1 means a new row, which stopLinkEdit
     * appends; any other value is a table index. deleteItem also sets it.
     */
    private int currentEditRow = 0;

    protected IPResourceSelectPanel resourceSelectPanel = new IPResourceSelectPanel();
    /**
     * Card layout of the parameters tab, with the form under "edit" and the resource picker under
     * "resource_select".
     */
    private CardLayout editResourceLayout = null;
    private JPanel editResourcePanel = null;

    private AdressPanel addressPanel = new AdressPanel();


    /**
     * Errors from jbInit are only printed, so the panel can end up only partly built.
     */
    public AddressEditor() {
        super();
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        comment.getJTextArea().setRows(3);
        // Columns come from the inherited rb_name and moduleDoc under "service_link". The data,
        // pos, period, service and comment columns used below must exist there.
        serviceLinkTable.setHeader(rb_name, moduleDoc, "service_link");
        serviceLinkTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount()==2) {
                    editItem();
                }
            }
        });
        // Hiding the editor is the only thing that saves a link. stopLinkEdit then reads the
        // editor's result.
        serviceLinkEditor.addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent e) {
                stopLinkEdit();
            }
        });
    }

    private void jbInit() throws Exception {
        setLayout(new GridBagLayout());

        // The editor stays hidden until startLinkEdit shows it.
        serviceLinkEditor.setVisible(false);

        // On "ok" the picker's date becomes the period start and its addresses fill the range.
        // Every command, cancel included, then returns to the form card.
        resourceSelectPanel.setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String command = e.getActionCommand();
                if (command.equals("ok")) {
                    periodPanel.setDateCalendar1(resourceSelectPanel.getDate());
                    setIPFromResource();
                }

                editResourceLayout.show(editResourcePanel, "edit");
            }

        });

        JTabbedPane mainTab = new JTabbedPane();
        this.add(mainTab, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JPanel optionsPanel = new JPanel(new GridBagLayout());
        JPanel serviceLinkPanel = new JPanel(new GridBagLayout());

        editResourceLayout = new CardLayout();
        editResourcePanel = new JPanel(editResourceLayout);
        editResourcePanel.add(optionsPanel, "edit");
        editResourcePanel.add(resourceSelectPanel, "resource_select");
        editResourceLayout.show(editResourcePanel, "edit");

        mainTab.addTab("Параметры", editResourcePanel);

        mainTab.addTab("Привязка услуг", serviceLinkPanel);

        serviceLinkPanel.add(new JLabel("План привязок:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        serviceLinkPanel.add(serviceLinkPlanCb, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        serviceLinkPanel.add(new JLabel("Персональные привязки:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

            JPanel tablePanel = new JPanel(new GridBagLayout());
            serviceLinkPanel.add(tablePanel, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 0), 0, 0));
            tablePanel.add(new JScrollPane(serviceLinkTable), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));

            DialogToolBar toolBar = new DialogToolBar();
            toolBar.setOrientation(JToolBar.VERTICAL);
            toolBar.setFloatable(false);
            toolBar.setDefaultButtons(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Toolbar commands go to the panel's inherited actionPerformed.
                    AddressEditor.this.actionPerformed(e);
                }
            });
            toolBar.setToolBar(new String[]{"newItem", "editItem", "deleteItem"});
            tablePanel.add(toolBar, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

        serviceLinkPanel.add(serviceLinkEditor, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        JPanel objectPanel = new JPanel(new GridBagLayout());
        objectPanel.setBorder(new BGTitleBorder(" Объект "));

        objectPanel.add(object_CB, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        GridBagConstraints gbc = new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0);
        objectPanel.add(showAllObj, gbc);

        // A toggle rebuilds the list with "0" as the selection, so the current choice is lost.
        showAllObj.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                buildObjectCombo(object_CB, showAllObj.isSelected(), "0");
            }
        });

        JPanel portsPanel = new JPanel();
        JLabel jLabel6 = new JLabel();
        JLabel jLabel7 = new JLabel();
        portsPanel.setLayout(new GridBagLayout());

        portsPanel.setBorder(new BGTitleBorder(" Порт(ы) "));

        jLabel6.setText("с");
        jLabel7.setText(" по ");

        JButton defaultPortValues = new JButton();
        defaultPortValues.setMaximumSize(new Dimension(21, 21));
        defaultPortValues.setMinimumSize(new Dimension(21, 21));
        defaultPortValues.setPreferredSize(new Dimension(21, 21));
        defaultPortValues.setToolTipText("По умолчанию");
        defaultPortValues.setMargin(new Insets(2, 2, 2, 2));
        defaultPortValues.setText(" ... ");
        // Resets the range to the full 0–65535.
        defaultPortValues.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                defaultPortValues_actionPerformed(e);
            }
        });

        comment.setTitle(" Комментарий ");
        port1.setMinimumSize(new Dimension(55, 24));
        port1.setPreferredSize(new Dimension(55, 24));
        // Start with the whole port range.
        port1.setText("0");
        port2.setMinimumSize(new Dimension(55, 24));
        port2.setPreferredSize(new Dimension(55, 24));
        port2.setText("65535");
        portsPanel.add(jLabel6, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 5, 0), 0, 0));
        portsPanel.add(jLabel7, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        portsPanel.add(defaultPortValues, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 10), 0, 0));
        portsPanel.add(port1, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
        portsPanel.add(port2, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        optionsPanel.add(portsPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        optionsPanel.add(getAddressPanel(), new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        optionsPanel.add(periodPanel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        optionsPanel.add(comment, new GridBagConstraints(0, 2, 2, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        optionsPanel.add(objectPanel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        ifacePanel.setBorder(new BGTitleBorder(" Источники/интерфейсы "));
        optionsPanel.add(ifacePanel, new GridBagConstraints(2, 1, 1, 4, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Opens the resource picker card. The listener set at the top of jbInit brings the form
        // back.
        JButton takeNumber = new JButton("<<<");
        takeNumber.setToolTipText("Взять из пула ресурсов");
        takeNumber.setMargin(new Insets(0, 0, 0, 0));
        takeNumber.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editResourceLayout.show(editResourcePanel, "resource_select");
            }
        });
        getAddressPanel().add(takeNumber, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 5), 0, 0));
    }

    /**
     * Uses the first two strings from the picker as range start and end, so the picker must return
     * at least two. A string that does not convert becomes 0, and setAddressInfo turns an end of 0
     * into a single address.
     */
    protected void setIPFromResource() {
        String[] ips = resourceSelectPanel.getIPs();

        getAddressPanel().setIPValue1(IPUtils.convertStringIPtoLong(ips[0], 0));
        getAddressPanel().setIPValue2(IPUtils.convertStringIPtoLong(ips[1], 0));

    }

    /**
     * Must run before setData so the sub-panels know the frame, module and module id. The resource
     * picker receives the inherited parentFrame rather than the frame argument.
     */
    public void init( JFrame frame, int cid, int mid, int objectId) {
        super.init(frame, cid, mid, objectId);

        ifacePanel.init(frame, module, mid);

        serviceLinkEditor.init(frame, module, mid);
        resourceSelectPanel.init(parentFrame, module, mid);
    }

    /**
     * Loads the interface list and the service-link plans. The "default plan" item with id 0 is
     * inserted at index 0 even when the request fails, so setDocument can always select index 0.
     */
    private void init() {
        ifacePanel.setData();

        serviceLinkPlanCb.removeAllItems();
        Request request = new Request();
        request.setModule(module);
        request.setAction("ServiceLinkPlanList");
        request.setModuleID(mid);
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc)) {
            ClientUtils.buildComboBox(serviceLinkPlanCb, XMLUtils.getElement(doc, "list"), "");
        }
        serviceLinkPlanCb.insertItemAt(new ComboBoxItem("0", "План по умолчанию"), 0);
    }

    /**
     * The inherited init flag makes the list loading happen only on the first call. Every call
     * re-reads the record for the inherited id.
     */
    public void setData() {
        if (!init) {
            init = true;
            init();
        }

        Request request = new Request();
        request.setModule(module);
        request.setAction("GetContractAddress");
        request.setAttribute("id", id);
        request.setModuleID(mid);
        setDocument(getDocument(request));
    }

    /**
     * When the reply's status check fails, only the object list is rebuilt, with "0" selected. All
     * other fields keep their previous values.
     */
    public void setDocument(Document doc) {
        if (!ClientUtils.checkStatus(this, doc)) {
            buildObjectCombo(object_CB, showAllObj.isSelected(), "0");
            return;
        }
        Element address = XMLUtils.getElement(doc, "address");
        // When resource_only is "true", the IP fields are disabled.
        getAddressPanel().setIpEnabled(!address.getAttribute("resource_only").equals("true"));

        buildObjectCombo(object_CB, showAllObj.isSelected(), address.getAttribute("object_id"));

        setIpData(address);

        // Missing port attributes fall back to the full range 0–65535.
        port1.setText("0");
        port1.setText(XMLUtils.getAttributeValue(address, "port1", "0"));
        port2.setText("65535");
        port2.setText(XMLUtils.getAttributeValue(address, "port2", "65535"));

        // The start date is today unless the record has date1. A missing date2 leaves the end
        // blank.
        periodPanel.setDateCalendar1(new GregorianCalendar());
        String date = XMLUtils.getAttributeValue(address, "date1", null);
        if( date!=null)
            periodPanel.setDateString1(date);
        periodPanel.setDateString2(XMLUtils.getAttributeValue(address, "date2", ""));

        ClientUtils.setComboBoxSelection(object_CB, address.getAttribute("object_id"));
        // Resetting to the default plan first means it stays shown unless setComboBoxSelection
        // selects the stored plan id.
        serviceLinkPlanCb.setSelectedIndex(0);
        ClientUtils.setComboBoxSelection(serviceLinkPlanCb, address.getAttribute("plan"));
        ifacePanel.setIfaces(address.getAttribute("ifaces"));
        comment.setText(XMLUtils.getAttributeValue(address, "comment", ""));

        // Rows of the service_link element fill the personal links table.
        Element serviceLink = XMLUtils.getElement(address, "service_link");
        serviceLinkTable.updateData(serviceLink);
    }

    /**
     * addr1 and addr2 arrive as decimal numbers. A missing or unparsable value becomes 0. The
     * method is protected, so a subclass can read addresses in another form.
     */
    protected void setIpData(Element address) {
        getAddressPanel().setIPValue1(Utils.parseLong(address.getAttribute("addr1"), 0));
        getAddressPanel().setIPValue2(Utils.parseLong(address.getAttribute("addr2"), 0));
    }

    private void defaultPortValues_actionPerformed(ActionEvent e) {
        port1.setText("0");
        port2.setText("65535");
    }

    /**
     * Checks run in this order: ports, start date, interfaces, address range. The first failure
     * shows a dialog and returns null with nothing sent. A valid port range satisfies 0 ≤ port1 ≤
     * port2 ≤ 65535; for example "100" to "80" fails on 100 > 80, and "abc" fails in the parse.
     */
    public Document buttonOkClick() {
        boolean port_flag = false;
        int port_1 = 0;
        int port_2 = 65535;

        try {
            port_1 = Integer.parseInt(port1.getText().trim());
            port_2 = Integer.parseInt(port2.getText().trim());
            if (port_1 < 0)
                port_flag = true;
            if (port_2 > 65535)
                port_flag = true;
            if (port_1 > port_2)
                port_flag = true;
        } catch (Exception ex) {
            port_flag = true;
        }

        if (port_flag) {
            JOptionPane.showMessageDialog(this, "Ошибка при указание списка портов", "Сообщение", JOptionPane.OK_OPTION);
            return null;
        }

        // The period panel gives an empty string when no start date is set.
        if( "".equals(periodPanel.getDateString1())) {
            JOptionPane.showMessageDialog(this, "Не указана дата начала", "Сообщение", JOptionPane.OK_OPTION);
            return null;
        }

        String ifaces = ifacePanel.getIfaces();

        if( Utils.isBlankString(ifaces)) {
            JOptionPane.showMessageDialog(this, "Не указан интерфейс(ы)", "Сообщение", JOptionPane.OK_OPTION);
            return null;
        }

        Request request = new Request();
        request.setModule(module);
        request.setAction("UpdateContractAddress");
        request.setAttribute("id", id);
        request.setModuleID(mid);
        request.setContractID(cid);
        if( direct!=null) { // используем метку direct только в том случае, если она есть во входящем параметре
            request.setAttribute("direct", direct);
        }
        request.setAttribute("ifaces",ifaces);

        if( sid!=null)
            request.setAttribute("sid", sid);

        // setAddressInfo shows its own message before returning false.
        if (!setAddressInfo(request)) {
            return null;
        }
        // The ports are sent as the trimmed text that the checks above accepted.
        request.setAttribute("port1", port1.getText().trim());
        request.setAttribute("port2", port2.getText().trim());

        request.setAttribute("date1", periodPanel.getDateString1());
        request.setAttribute("date2", periodPanel.getDateString2());
        request.setAttribute("comment", comment.getText());

        // A positive inherited objectId fixes the object and overrides the list selection.
        if (objectId > 0) {
            request.setAttribute("object_id", objectId);
        } else {
            request.setAttribute("object_id", ClientUtils.getIDFromComboBox(object_CB));
        }
        request.setAttribute("plan", ClientUtils.getIDFromComboBox(serviceLinkPlanCb));

        // The data strings of all rows are joined with ";": rows "a" and "b" give "a;b", and an
        // empty table sends "". Deletions and edits reach the server only through this attribute.
        StringBuilder serviceLink = new StringBuilder();
        int rowCount = serviceLinkTable.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            String data = (String) serviceLinkTable.getColumnValueString(i, "data");
            if (serviceLink.length() > 0) {
                serviceLink.append(";");
            }
            serviceLink.append(data);
        }
        request.setAttribute("service_link", serviceLink.toString());
        return getDocument(request);
    }

    /**
     * An end address of 0 means a single address, so start and end become equal. For example,
     * addr1 = 3232235777 with addr2 = 0 sends both as 3232235777. A start greater than the end is
     * rejected. Both values are sent as decimal strings.
     */
    protected boolean setAddressInfo(Request request) {
        long addr1 = getAddressPanel().getIPValue1();
        long addr2 = getAddressPanel().getIPValue2();

        if (addr2 == 0)
            addr2 = addr1;

        if( addr1>addr2) {
            JOptionPane.showMessageDialog(this, "Неправильно указан диапазон адресов", "Сообщение", JOptionPane.OK_OPTION);
            return false;
        }

        request.setAttribute("addr1", addr1 + "");
        request.setAttribute("addr2", addr2 + "");
        return true;
    }

    /**
     * Asks the server, with CheckServiceLink and delete=1, whether the selected link can go. The
     * id and dates come from the row's data pairs, and a missing or unparsable id is sent as -1. A
     * non-empty check text blocks the delete and is shown to the user. Otherwise the row is
     * removed only from the table.
     */
    public void deleteItem() {
        currentEditRow = serviceLinkTable.getSelectedRow();
        if (currentEditRow < 0) {
            JOptionPane.showMessageDialog(this, "Выберите строку!", "Ошибка", JOptionPane.OK_OPTION);
            return;
        }

        Request request = new Request();
        request.setModule(module);
        request.setAction("CheckServiceLink");

        String data = (String) ClientUtils.getRowID(serviceLinkTable, "data");
        // When the row has no data, the check is sent without link attributes.
        if (data != null) {
            Map<String, String> pairs = Utils.stringToPairsHash(data);

            request.setAttribute("date1", Utils.maskNull(pairs.get("date1")));
            request.setAttribute("date2", Utils.maskNull(pairs.get("date2")));
            request.setAttribute("id", Utils.parseInt(pairs.get("id"),-1));
            request.setAttribute("delete", 1);
        }
        request.setModuleId(mid);
        Document doc = getDocument(request);
        if (!ClientUtils.checkStatus(this, doc)) {
            return;
        }
        Element checkEl = XMLUtils.selectElement(doc, "//check");
        // A missing check element counts as no objection.
        String check = checkEl != null ? checkEl.getAttribute("check") : "";
        if (!Utils.isEmptyString(check)) {
            JOptionPane.showMessageDialog(this, check, "Ошибка", JOptionPane.OK_OPTION);
            return;
        }

        serviceLinkTable.removeRow(currentEditRow);
    }

    /**
     * Requires a selected row. The row index is kept so stopLinkEdit writes back to that row.
     */
    public void editItem() {
        currentEditRow = serviceLinkTable.getSelectedRow();
        if (currentEditRow < 0) {
            JOptionPane.showMessageDialog(this, "Выберите строку!", "Ошибка", JOptionPane.OK_OPTION);
            return;
        }
        startLinkEdit();
    }

    public void newItem() {
        currentEditRow = -1;
        startLinkEdit();
    }

    /**
     * The editor gets null for a new link or the row's data string for an existing one. The result
     * is collected when the editor is hidden.
     */
    private void startLinkEdit() {
        if (currentEditRow < 0) {
            serviceLinkEditor.setData(null);
        } else {
            String data = (String) ClientUtils.getRowID(serviceLinkTable, "data");
            serviceLinkEditor.setData(data);
        }
        serviceLinkEditor.setVisible(true);
    }

    /**
     * A null result from the editor means nothing is saved.
     */
    private void stopLinkEdit() {
        String data = serviceLinkEditor.getData();
        if (data != null) {
            if (currentEditRow < 0) {
                // For a new link an empty row is appended. currentEditRow then points at it, so a
                // later hide without a new start overwrites that same row.
                serviceLinkTable.addRow(new Vector<Object>(10));
                currentEditRow = serviceLinkTable.getRowCount() - 1;
            }
            serviceLinkTable.setColumnValue(currentEditRow, "data", data);
            // The display columns are copied from the parsed pairs, with service_title feeding the
            // service column.
            Map<String, String> values = Utils.stringToPairsHash(data);
            serviceLinkTable.setColumnValue(currentEditRow, "pos", values.get("pos"));
            serviceLinkTable.setColumnValue(currentEditRow, "period", values.get("period"));
            serviceLinkTable.setColumnValue(currentEditRow, "service", values.get("service_title"));
            serviceLinkTable.setColumnValue(currentEditRow, "comment", values.get("comment"));
        }
    }

    /**
     * All code reaches the address panel through this method, jbInit during construction included.
     * An override therefore changes the panel everywhere and is already called while the object is
     * being built.
     */
    protected AdressPanel getAddressPanel() {
        return addressPanel;
    }

}
