/*
 * A dialog panel that moves a contract's IP address range, or a sub-range of it, to another
 * contract. setData sends "GetContractAddress" and passes the reply to setDocument. setDocument
 * keeps the current range bounds (cAddr1, cAddr2, cPort1, cPort2) and fills every field, the
 * summary label, the interface panel and the contract list. The two address fields and their arrow
 * buttons clamp the new range to those bounds, so setDocument must run before editing, or every
 * bound stays 0. buttonOkClick then packs the edited values into a "MoveAddress" request and
 * returns the server's reply.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.common.IPUtils;
import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.IPField;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.Request;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.util.GregorianCalendar;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Панель диалога перемещения IP адреса.
 *
 */
public class AddressMove extends BGPanel {
    /**
     * Module name put into both requests this panel builds.
     */
    private String module = "ipn";
    /**
     * Contract id sent with both requests; it starts at -1 and nothing shown here assigns it.
     */
    private int   cid=-1;

    /**
     * Port bounds of the current range, read back from the port fields in setDocument and used as
     * their min and max.
     */
    private int   cPort1=0, cPort2=0;
    /**
     * cAddr1 and cAddr2 bound the current range as numeric IPs. nAddr1 is the lower limit for the
     * second field: it starts at cAddr1 and moves only when Enter is pressed in the first field.
     */
    private long  cAddr1=0, cAddr2=0, nAddr1=0;
    private RangeIfacePanel ifacePanel = new RangeIfacePanel();
    private BGControlPanelDate date = new BGControlPanelDate();
    /**
     * On focus loss the start address is clamped into [cAddr1, cAddr2]. For example, with bounds
     * 100 and 200, typing 250 is reset to 200.
     */
    private IPField addrTextField_1 = new IPField() {
        public void focusLost(FocusEvent e) {
            long val = getIPValue();
            if (val<cAddr1)
                setIPValue(cAddr1);
            else
            if (val>cAddr2)
                setIPValue(cAddr2);
        }
    };
    private IPField addrTextField_2 = new IPField() {
        // Clamps the end address into [nAddr1, cAddr2]. It runs on focus gain and loss, so a value
        // left below a newly raised start is corrected as soon as the field is touched.
        private void check() {
            long val = getIPValue();
            if (val<nAddr1)
                setIPValue(nAddr1);
            else
            if (val>cAddr2)
                setIPValue(cAddr2);
        }

        public void focusLost(FocusEvent e) {
            check();
        }

        public void focusGained(FocusEvent e) {
            check();
        }
    };
    /**
     * The up and down buttons step an address by one; each listener in jbInit clamps the result.
     */
    private BGButton addr1Up = new BGButton(">>");
    private BGButton addr1Down = new BGButton("<<");
    private BGButton addr2Up = new BGButton(">>");
    private BGButton addr2Down = new BGButton("<<");
    private IntTextField port1 = new IntTextField();
    private IntTextField port2 = new IntTextField();
    private JTextArea comment = new JTextArea();
    private JLabel current = new JLabel();
    private JList contract = new JList();

    /**
     * If building the layout throws, the trace is printed and the panel is still created, possibly
     * incomplete.
     */
    public AddressMove() {
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the grid. The left column holds, top to bottom, the current range, the new range, the
     * date and ports, and the comment. The right column holds the contract list above the
     * interface panel.
     */
    private void jbInit() throws Exception {
        this.setLayout(new GridBagLayout());
        JPanel jPanel5 = new JPanel();
        JPanel jPanel6 = new JPanel();
        JPanel jPanel1 = new JPanel();
        JPanel jPanel2 = new JPanel();
        JPanel jPanel3 = new JPanel();
        JPanel jPanel4 = new JPanel();
        jPanel1.setLayout(new GridBagLayout());
        jPanel2.setLayout(new GridBagLayout());
        jPanel3.setLayout(new GridBagLayout());
        jPanel4.setLayout(new GridBagLayout());
        addrTextField_1.setMinimumSize(new Dimension(165, 24));
        addrTextField_1.setPreferredSize(new Dimension(165, 24));
        // The placeholder texts are overwritten by setDocument.
        addrTextField_1.setText("0.0.0.0");
        addrTextField_1.setHorizontalAlignment(SwingConstants.CENTER);
        addrTextField_2.setMinimumSize(new Dimension(165, 24));
        addrTextField_2.setPreferredSize(new Dimension(165, 24));
        addrTextField_2.setText("255.255.255.255");
        addrTextField_2.setHorizontalAlignment(SwingConstants.CENTER);
        addrTextField_1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                long val = addrTextField_1.getIPValue();
                if (addrTextField_2.getIPValue()<val)
                    addrTextField_2.setIPValue(val);
                nAddr1 = val;
            }
        });
        addrTextField_2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            }
        });
        addr1Up.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Adding 1 is capped at cAddr2, so the start can't step past the current range.
                long val = Math.min(addrTextField_1.getIPValue()+1, cAddr2);
                addrTextField_1.setIPValue(val);
            }
        });
        addr1Down.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Subtracting 1 is floored at cAddr1.
                long val = Math.max(addrTextField_1.getIPValue()-1, cAddr1);
                addrTextField_1.setIPValue(val);
            }
        });
        addr2Up.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                long val = Math.min(addrTextField_2.getIPValue()+1, cAddr2);
                addrTextField_2.setIPValue(val);
            }
        });
        addr2Down.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // The end address can't step below nAddr1, the last start confirmed with Enter.
               long val = Math.max(addrTextField_2.getIPValue()-1, nAddr1);
                addrTextField_2.setIPValue(val);
            }
        });
        JLabel jLabel1 = new JLabel();
        jLabel1.setFont(new Font("Dialog", 1, 16));
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setHorizontalTextPosition(SwingConstants.TRAILING);
        jLabel1.setText(" - ");
        jPanel2.setBorder(new BGTitleBorder(" Новый диапазон "));
        current.setFont(new Font("Dialog", 1, 14));
        current.setForeground(Color.blue);
        current.setToolTipText("");
        current.setHorizontalAlignment(SwingConstants.CENTER);
        current.setText("0.0.0.0 - 255.255.255.255 [0 - 65535]");
        jPanel1.setBorder(new BGTitleBorder(" Текущий диапазон "));
        this.setForeground(Color.black);
        jPanel3.setBorder(new BGTitleBorder(" Договор "));
        // buttonOkClick reads only one selected value, so only one target contract can be chosen.
        contract.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jPanel5.setLayout(new GridBagLayout());
        comment.setMinimumSize(new Dimension(370, 54));
        comment.setText("");
        comment.setLineWrap(true);
        comment.setRows(3);
        comment.setWrapStyleWord(true);
        jPanel5.setBorder(new BGTitleBorder(" Комментарий "));
        jPanel6.setBorder(new BGTitleBorder(" Новый диапазон портов "));
        port1.setMinimumSize(new Dimension(55, 24));
        port1.setPreferredSize(new Dimension(55, 24));
        port2.setMinimumSize(new Dimension(55, 24));
        port2.setPreferredSize(new Dimension(55, 24));
        JLabel jLabel3 = new JLabel();
        jLabel3.setText(" - ");
        JScrollPane jScrollPane1 = new JScrollPane();
        JScrollPane jScrollPane2 = new JScrollPane();
        jScrollPane1.setMinimumSize(new Dimension(200, 30));
        jScrollPane1.setPreferredSize(new Dimension(200, 40));

        // A two-column grid puts the down and up buttons side by side under each address field.
        JPanel panel1 = new JPanel(new GridLayout(0, 2, 5, 0));
        panel1.add(addr1Down);
        panel1.add(addr1Up);

        JPanel panel2 = new JPanel(new GridLayout(0, 2, 5, 0));
        panel2.add(addr2Down);
        panel2.add(addr2Up);

        jPanel1.add(current, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
        jPanel2.add(addrTextField_1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), 0, 0));
        jPanel2.add(panel1, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 10, 5, 0), 0, 0));
        jPanel2.add(jLabel1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
        jPanel2.add(addrTextField_2, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
        jPanel2.add(panel2, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 10), 0, 0));
        jScrollPane1.getViewport().add(contract, null);
        jPanel4.add(date, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel4.add(jPanel6, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel6.add(port1, null);
        jPanel6.add(jLabel3, null);
        jPanel6.add(port2, null);
        jPanel5.add(jScrollPane2, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        jScrollPane2.getViewport().add(comment, null);
        jPanel3.add(jScrollPane1, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        ifacePanel.setBorder(new BGTitleBorder("Источники/интерфейсы"));
        // The interface panel spans rows 2 and 3 of the right column; the contract list spans rows
        // 0 and 1.
        this.add(ifacePanel, new GridBagConstraints(2, 2, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jPanel3, new GridBagConstraints(2, 0, 1, 2, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jPanel4, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jPanel5, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void init(JFrame frame, String module, int mid) {
        super.init(frame, module, mid);
        this.ifacePanel.init(frame, module, mid);
        this.ifacePanel.setData();
    }
    @Override
    public void setData() {
        Request request = new Request();
        request.setModule(module);
        request.setAction("GetContractAddress");
        request.setModuleID(mid);
        request.setContractID(cid);
        request.setAttribute("id", id);
        setDocument(getDocument(request));
    }

    public void setDocument(Document doc) {
        // If the status check fails, nothing is changed and all bounds keep their previous values.
        if (ClientUtils.checkStatus(this, doc)) {
            Element address = XMLUtils.getElement(doc, "address");
            // A missing or unparsable "addr1" gives 0; the same fallback applies to "addr2" below.
            cAddr1 = Utils.parseLong(XMLUtils.getAttributeValue(address, "addr1", "0"),0);
            String sAddr1 = IPUtils.convertLongIpToString(cAddr1);
            addrTextField_1.setText(sAddr1);
            // Resets the end field's lower limit to the start of the current range.
            nAddr1 = cAddr1;
            cAddr2 = Utils.parseLong(XMLUtils.getAttributeValue(address, "addr2", "0"),0);
            String sAddr2 = IPUtils.convertLongIpToString(cAddr2);
            addrTextField_2.setText(sAddr2);
            port1.setText(XMLUtils.getAttributeValue(address, "port1", "0"));
            // The port bound is read back from the field after setText, so it holds whatever the
            // IntTextField parsed from the attribute.
            cPort1 = (int)port1.getValue();
            port2.setText(XMLUtils.getAttributeValue(address, "port2", "65535"));
            cPort2 = (int)port2.getValue();
            // Both port fields are confined to the current port range. For example, with 1000 and
            // 2000 neither field accepts 3000 as its limit.
            port1.setMinValue(cPort1);
            port1.setMaxValue(cPort2);
            port2.setMinValue(cPort1);
            port2.setMaxValue(cPort2);
            StringBuffer buf = new StringBuffer();
            buf.append(sAddr1);
            buf.append(" - ");
            buf.append(sAddr2);
            buf.append(" [ ");
            buf.append(port1.getText());
            buf.append(" - ");
            buf.append(port2.getText());
            buf.append(" ] ");
            current.setText(buf.toString());
            // The move date defaults to today and the comment is cleared on every load.
            date.setDateCalendar(new GregorianCalendar());
            comment.setText("");
            this.ifacePanel.setIfaces(address.getAttribute("ifaces"));
            setOpenContractsToList(contract);
        }
    }

    /**
     * Builds the move request from the current field values and returns the server reply for the
     * caller to check.
     */
    public Document buttonOkClick() {
        Request request = new Request();
        request.setModule(module);
        request.setAction("MoveAddress");
        request.setContractID(cid);
        request.setModuleID(mid);
        request.setAttribute("id", id);
        request.setAttribute("ifaces", ifacePanel.getIfaces());
        ListItem item = (ListItem)contract.getSelectedValue();
        // The target contract id is sent only when a contract is selected; otherwise the attribute
        // is left out.
        if (item!=null)
            request.setAttribute("new_cid", (String)item.getAttribute("cid"));
        // Addresses are sent as numeric values; ports are sent as the raw field text.
        request.setAttribute("addr1", addrTextField_1.getIPValue());
        request.setAttribute("addr2", addrTextField_2.getIPValue());
        request.setAttribute("port1", port1.getText());
        request.setAttribute("port2", port2.getText());
        String dateString = date.getDateString();
        // The date attribute is left out when the date control returns null.
        if (dateString!=null)
            request.setAttribute("date", dateString);
        // The comment is trimmed before sending.
        request.setAttribute("comment", comment.getText().trim());
        return getDocument(request);
    }
}
