/*
 * Edits one service-link rule held as a string of key/value pairs. setData resets the form and,
 * given a string, fills it from the pairs. The OK button validates the form, asks the server to
 * check the period, and then packs the form into a new pair string that getData returns. Cancel
 * clears that result, and both buttons hide the panel. The service, source and direction lists
 * load only on the first setData call, while the interface list reloads whenever the source
 * selection changes.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelPeriodNoB;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IPField;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class ServiceLinkEditor extends BGPanel{
    /**
     * Result of the last button press: a pair string after OK, null after Cancel. setData does not
     * clear it, so getData returns the previous result until a button is pressed again.
     */
    private String data;
    /**
     * Guards init so the remote lists and the three fixed direction items are loaded once; without
     * it every setData would append the direction items again.
     */
    private boolean wasInit = false;
    private BGComboBox direct_CB = new BGComboBox();
    private BGComboBox source_CB = new BGComboBox();
    private BGComboBox iface_CB = new BGComboBox();
    private IPField ip1_TF = new IPField();
    private IPField ip2_TF = new IPField();
    private IntTextField port1_TF = new IntTextField();
    private IntTextField port2_TF = new IntTextField();
    private JComboBox service_CB = new JComboBox();
    private BGControlPanelPeriodNoB period_P = new BGControlPanelPeriodNoB();
    private IntTextField rulePos_TF = new IntTextField();
    private JTextArea comment_TA = new JTextArea();
    private BGTextField diffServ = new BGTextField(7);
    /**
     * Record id carried from setData into the saved pairs and into the CheckServiceLink request;
     * -1 when setData got null or the pairs hold no parseable id.
     */
    private int id = -1;

    /**
     * Any exception from building the layout is printed and swallowed, so a failure leaves a
     * partly built panel rather than failing construction.
     */
    public ServiceLinkEditor(){
        try {
            jbInit();
            diffServ.setHorizontalAlignment(SwingConstants.CENTER);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out the outer grid with the rule number at row 0, service and period at row 1 and the
     * packet filter at row 2 of column 0. The comment spans those three rows in column 1 and the
     * buttons fill row 3. Only the comment column has weights, so it takes any extra space.
     */
    private void jbInit() throws Exception {
        setLayout(new GridBagLayout());
        JPanel packetPanel = new JPanel();
        packetPanel.setLayout(new GridBagLayout());
        ip1_TF.setIP("0.0.0.0");
        port1_TF.setMinimumSize(new Dimension(50, 24));
        port1_TF.setPreferredSize(new Dimension(59, 24));
        port2_TF.setMinimumSize(new Dimension(50, 24));
        port2_TF.setPreferredSize(new Dimension(59, 24));
        packetPanel.setBorder(new BGTitleBorder(" \u041f\u0430\u043A\u0435\u0442 "));
        JPanel servicePanel = new JPanel();
        servicePanel.setBorder(new BGTitleBorder(" \u0423\u0441\u043B\u0443\u0433\u0430 "));
        servicePanel.setLayout(new GridBagLayout());
        JPanel rulePanel = new JPanel();
        rulePanel.setBorder(new BGTitleBorder(" \u041D\u043E\u043C\u0435\u0440 \u043F\u0440\u0430\u0432\u0438\u043B\u0430 "));
        rulePanel.setLayout(new GridBagLayout());
        rulePos_TF.setMinimumSize(new Dimension(100, 24));
        rulePos_TF.setPreferredSize(new Dimension(59, 24));
        // The rule number is read and written as a plain decimal integer.
        rulePos_TF.setRadix(10);
        JPanel commentPanel = new JPanel();
        commentPanel.setBorder(new BGTitleBorder(" \u041F\u0440\u0438\u043C\u0435\u0447\u0430\u043D\u0438\u0435 "));
        commentPanel.setLayout(new GridBagLayout());
        BGButtonPanelOkCancel buttonPanel = new BGButtonPanelOkCancel();
        // OK and Cancel both arrive here; stopEdit tells them apart by the event's action command.
        buttonPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopEdit(e);
            }
        });

        add(packetPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        packetPanel.add(new JLabel("\u041D\u0430\u043F\u0440\u0430\u0432\u043B\u0435\u043D\u0438\u0435:"),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 0), 0, 0));
        packetPanel.add(new JLabel("\u0418\u0441\u0442\u043E\u0447\u043D\u0438\u043A:"),
                new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
        packetPanel.add(direct_CB, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 10, 0, 0), 0, 0));
        packetPanel.add(source_CB, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 0, 0), 0, 0));
        packetPanel.add(new JLabel("IP \u0430\u0434\u0440\u0435\u0441\u0430:"),
                new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 10, 0, 0), 0, 0));
        packetPanel.add(ip1_TF, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 10, 0, 0), 0, 0));
        packetPanel.add(new JLabel(" - "), new GridBagConstraints(5, 0, 1, 1, 0.0,
                0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        packetPanel.add(ip2_TF, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0));
        packetPanel.add(new JLabel("\u041F\u043E\u0440\u0442\u044B:"),
                new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 0, 0), 0, 0));
        packetPanel.add(port1_TF, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 0, 0), 0, 0));
        packetPanel.add(new JLabel(" - "), new GridBagConstraints(5, 1, 1, 1, 0.0,
                0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        packetPanel.add(port2_TF, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 5), 0, 0));
        packetPanel.add(new JLabel("\u0418\u043D\u0442\u0435\u0440\u0444\u0435\u0439\u0441"),
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));
        packetPanel.add(iface_CB, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 0, 0), 0, 0));
        packetPanel.add(new JLabel("ToS/DiffServ:"),
                new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 0, 0), 0, 0));
        packetPanel.add(this.diffServ, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 0, 0), 0, 0));

        add(servicePanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        servicePanel.add(service_CB, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 0), 0, 0));

        add(rulePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        rulePanel.add(rulePos_TF, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 5), 0, 0));

        add(commentPanel, new GridBagConstraints(1, 0, 1, 3, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        JScrollPane commentScroll = new JScrollPane();
        commentPanel.add(commentScroll, new GridBagConstraints(0, 0, 1, 1, 1.0,
                1.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));
        add(buttonPanel, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 5), 0, 0));

        commentScroll.setViewportView(comment_TA);
        servicePanel.add(period_P,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 5), 0, 0));
        // Each source change rebuilds the interface list so it matches the chosen source,
        // including changes that setData makes through the combo box.
        this.source_CB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showIfaces();
            }
        });
    }

    /**
     * Every field is reset before the null check, so nothing from an earlier edit survives and a
     * null argument yields a blank new record with id -1. Otherwise the pairs are applied. The
     * source must be selected before showIfaces runs, and the interface only after it, or the
     * interface would be looked up in the list of the previous source.
     */
    public void setData(String data) {
        // Runs first so the combo boxes hold their items before any index or selection is set.
        init();
        rulePos_TF.setValue(0L);
        period_P.setDateCalendar1(new GregorianCalendar());
        period_P.setDateString2("");
        // The service list can stay empty if its request failed, hence the count checks; direct_CB
        // needs none because init always adds its three items.
        if (source_CB.getItemCount() > 0) {
            source_CB.setSelectedIndex(0);
        }
        direct_CB.setSelectedIndex(0);
        ip1_TF.setIPValue(0L);
        ip2_TF.setIPValue(0L);
        port1_TF.setText("0");
        // Default port range 0 to 65535 covers every 16-bit port number.
        port2_TF.setText("65535");
        if (service_CB.getItemCount() > 0) {
            service_CB.setSelectedIndex(0);
        }
        comment_TA.setText("");
        id = -1;
        if (data == null) {
            return;
        }
        Map<String, String> pairs = Utils.stringToPairsHash(data);

        // A missing or non-numeric id falls back to -1, so the record is treated as new.
        id = Utils.parseInt(pairs.get("id"), -1);
        rulePos_TF.setText(Utils.maskNull((String) pairs.get("pos")));
        period_P.setDateString1(Utils.maskNull((String) pairs.get("date1")));
        period_P.setDateString2(Utils.maskNull((String) pairs.get("date2")));
        ClientUtils.setComboBoxSelection(source_CB, Utils.maskNull((String) pairs.get("source")));

        ClientUtils.setComboBoxSelection(direct_CB, Utils.maskNull((String) pairs.get("direct")));
        // addr1 and addr2 hold the address as a decimal long, the same form stopEdit writes from
        // getIPValue.
        ip1_TF.setIPValue(Utils.parseLong(Utils.maskNull((String) pairs.get("addr1")),0L));
        ip2_TF.setIPValue(Utils.parseLong(Utils.maskNull((String) pairs.get("addr2")),0L));
        port1_TF.setText(Utils.maskNull((String) pairs.get("port1")));
        port2_TF.setText(Utils.maskNull((String) pairs.get("port2")));
        diffServ.setText( Utils.maskNull((String) pairs.get("diffServ")));
        ClientUtils.setComboBoxSelection(service_CB, Utils.maskNull((String) pairs.get("sid")));
        // Reloads the interfaces for the source just selected, so the saved iface id below is
        // looked up in the right list.
        showIfaces();
        ClientUtils.setComboBoxSelection(iface_CB, Utils.maskNull((String) pairs.get("iface")));
        comment_TA.setText(Utils.maskNull((String) pairs.get("comment")));
    }

    /**
     * Returns null after Cancel or before any OK in this panel's life.
     */
    public String getData() {
        return data;
    }

    /**
     * The service list comes from the contract module's ModuleServices action and the source list
     * from the load module's SourceList. A list whose request fails checkStatus keeps its previous
     * model. The direction codes 0, 1 and 2 are fixed on the client.
     */
    private void init() {
        if (wasInit == false) {
            wasInit = true;
            Request req = new Request();
            req.setModule("contract");
            req.setModuleID(mid);
            req.setAction("ModuleServices");

            Document doc = getDocument(req);
            if (ClientUtils.checkStatus(this, doc)) {
                this.service_CB.setModel(ClientUtils.buildComboBox(XMLUtils.getNode(doc,
                                                                     "services"),
                        ""));
            }
            req = new Request();
            req.setModule("load");
            req.setAction("SourceList");
            req.setModuleID(mid);

            doc = getDocument(req);
            if (ClientUtils.checkStatus(this, doc)) {
                this.source_CB.setModel(ClientUtils.buildComboBox(XMLUtils.getNode(doc, "list"),""));
            }
            // Inserted after the model is replaced so the "0" entry always heads the source list,
            // even when the request failed.
            this.source_CB.insertItemAt(new ComboBoxItem("0", "\u043B\u044E\u0431\u043E\u0439 \u0438\u0441\u0442\u043E\u0447\u043D\u0438\u043A"), 0);

            this.direct_CB.addItem(new ComboBoxItem("0", "\u0432\u0441\u0435"));
            this.direct_CB.addItem(new ComboBoxItem("1", "\u0438\u0441\u0445\u043E\u0434\u044F\u0449\u0438\u0435"));
            this.direct_CB.addItem(new ComboBoxItem("2", "\u0432\u0445\u043E\u0434\u044F\u0449\u0438\u0435"));

            // Bounds are set here rather than in jbInit; the rule number is limited to 1 through
            // 10000.
            rulePos_TF.setMinValue(1L);
            rulePos_TF.setMaxValue(10000L);
        }
    }

    /**
     * On "ok", blank rule or port fields stop the save with a message. The server then checks the
     * period for this id through CheckServiceLink, and a non-empty check text is shown as an error
     * and keeps the form open. Only after both checks pass is the pair string built and the panel
     * hidden. Commands other than ok and cancel do nothing.
     */
    private void stopEdit(ActionEvent e) {
        if (e.getActionCommand().equals("ok")) {
            if (Utils.isBlankString(rulePos_TF.getText())) {
                JOptionPane.showMessageDialog(this, "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043D\u043E\u043C\u0435\u0440 \u043F\u0440\u0430\u0432\u0438\u043B\u0430!", "\u041E\u0448\u0438\u0431\u043A\u0430", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (Utils.isBlankString(port1_TF.getText()) || Utils.isBlankString(port2_TF.getText())) {
                JOptionPane.showMessageDialog(this, "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0434\u0438\u0430\u043F\u0430\u0437\u043E\u043D \u043F\u043E\u0440\u0442\u043E\u0432!", "\u041E\u0448\u0438\u0431\u043A\u0430", JOptionPane.ERROR_MESSAGE);
                return;
            }
            Request request = new Request();
            request.setModule(module);
            request.setAction("CheckServiceLink");
            request.setAttribute("date1", period_P.getDateString1());
            request.setAttribute("date2", period_P.getDateString2());
            request.setAttribute("id", id);
            request.setModuleId(mid);

            Document doc = getDocument(request);
            if (!ClientUtils.checkStatus(this, doc)) {
                return;
            }
            Element checkEl = XMLUtils.selectElement(doc, "//check");
            // A reply without a check element is treated as passing.
            String check = checkEl != null ? checkEl.getAttribute("check") : "";
            if(!Utils.isEmptyString(check)) {
                JOptionPane.showMessageDialog(this, check, "\u041E\u0448\u0438\u0431\u043A\u0430", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // This local map shadows the data field; the field is set only at the end through
            // this.data.
            Map<String, String> data = new HashMap<String, String>();
            ComboBoxItem source = (ComboBoxItem)source_CB.getSelectedItem();
            ComboBoxItem direct = (ComboBoxItem)direct_CB.getSelectedItem();
            ComboBoxItem sid = (ComboBoxItem)service_CB.getSelectedItem();
            // Yields "-1" when the leading catch-all interface entry is selected.
            String iface = ClientUtils.getIDFromComboBox(iface_CB);
            data.put("id", String.valueOf(id));
            data.put("pos", rulePos_TF.getText());
            data.put("date1", period_P.getDateString1());
            data.put("date2", period_P.getDateString2());
            data.put("source", (String)source.getObject());
            data.put("direct", (String)direct.getObject());
            data.put("sid", (String)sid.getObject());
            data.put("iface", iface);
            data.put("addr1", String.valueOf(ip1_TF.getIPValue()));
            data.put("addr2", String.valueOf(ip2_TF.getIPValue()));
            data.put("port1", String.valueOf(port1_TF.getText()));
            data.put("port2", String.valueOf(port2_TF.getText()));
            data.put("comment", comment_TA.getText());
            // service_title and period are display extras that setData never reads back; with an
            // empty end date, period ends in a bare hyphen.
            data.put("service_title", sid.toString());
            data.put("period", period_P.getDateString1() + "-" + period_P.getDateString2());
            data.put("diffServ", diffServ.getText());
            this.data = Utils.pairHashToString(data);
            setVisible(false);
        }
        else if (e.getActionCommand().equals("cancel")) {
            // A null result after Cancel lets the caller tell it apart from a saved edit.
            data = null;
            setVisible(false);
        }
    }

    /**
     * Clears the interface list and fetches the interfaces of the selected source from the ipn
     * module's SourceIfaceList action. It then always prepends a "-1" catch-all entry and selects
     * it, so the list is never empty and defaults to that entry.
     */
    private void showIfaces() {
        iface_CB.removeAllItems();
        String sourceId = ClientUtils.getIDFromComboBox(source_CB);
        // source "0" stands for any source, which has no interfaces of its own
        if(!sourceId.equals("0")) {
            Request req = new Request();
            req.setModule("ipn");
            req.setAction("SourceIfaceList");
            req.setModuleID(mid);
            req.setAttribute("source_id", sourceId);

            Document doc = getDocument(req);
            if(ClientUtils.checkStatus(this, doc)) {
                ClientUtils.buildComboBox(iface_CB, XMLUtils.getElement(doc, "list"), "");
            }
        }
        // Inserted after loading so the catch-all entry stays first whatever the server returned.
        iface_CB.insertItemAt(new ComboBoxItem("-1", "\u043B\u044E\u0431\u043E\u0439"), 0);
        iface_CB.setSelectedIndex(0);
    }
}
