/*
 * Builds a tab that starts a recalculation for a chosen month, a set of contracts and a mode, and
 * sends a protocol address and a comment along with it. The Start button calls setUserEmail on the
 * address field and then sendRecalculateRequest, which gathers every input into one request; the
 * mode id "max" selects the action "MaxRecalculate", and any other id selects "Recalculate". An
 * empty address stops the send with an error dialog, and a successful status shows a confirmation
 * dialog. init passes the frame, module and mid on to the contract selector.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelContractSelect;
import seltevo.billing.module.common.BGControlPanelMonth;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;

public class IPNServiceConfigRecalculate extends ServiceConfigTabbedPanel {
    /**
     * The selected month, sent as the "date" attribute through getDateString.
     */
    private BGControlPanelMonth period_P = new BGControlPanelMonth();
    private JTextField protoEmail_TF = new JTextField();
    private JTextField comment_TF = new JTextField();

    /**
     * Contract selector whose getContracts value is sent as "cids".
     */
    private BGControlPanelContractSelect contracts = new BGControlPanelContractSelect();
    
    /**
     * Mode selector; its item ids decide which recalculation action is sent.
     */
    private BGComboBox mode_CB = new BGComboBox();

    public IPNServiceConfigRecalculate() {
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Items are added after jbInit has placed the box in modePanel; the id "max" is the only
        // one sendRecalculateRequest checks for.
        mode_CB.addItem(new ComboBoxItem("simple","Обычные трафики"));
        mode_CB.addItem(new ComboBoxItem("max","Максимальные трафики"));
    }

    private void jbInit() throws Exception {
        JPanel monthPanel = new JPanel();
        JPanel startPanel = new JPanel();
        JLabel protoLabel = new JLabel();
        GridBagLayout startLayout = new GridBagLayout();
        JButton startButton = new JButton();
        JPanel modePanel = new JPanel(new GridBagLayout());
        
        modePanel.setBorder(new BGTitleBorder(" Обсчет "));
        modePanel.add(mode_CB, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0,5,5,5), 0, 0));

        this.setLayout(new GridBagLayout());
        monthPanel.setLayout(new GridBagLayout());

        startPanel.setBorder(new BGTitleBorder(" Пуск "));
        startPanel.setLayout(startLayout);
        protoLabel.setText("Выслать протокол на:");
        protoEmail_TF.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        protoEmail_TF.setMinimumSize(new Dimension(100, 24));
        protoEmail_TF.setPreferredSize(new Dimension(200, 24));
        protoEmail_TF.setName("ipn");
        // The address is passed to saveUserEmail each time the field loses focus, apart from the
        // Start button.
        protoEmail_TF.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                saveUserEmail(protoEmail_TF);
            }
        });
        comment_TF.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        comment_TF.setMinimumSize(new Dimension(100, 24));
        comment_TF.setPreferredSize(new Dimension(200, 24));

        startButton.setText("Запуск");
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setUserEmail(new JTextField[] { protoEmail_TF });
                sendRecalculateRequest();
            }
        });

        period_P.setBorder(new BGTitleBorder(" Месяц  "));
        period_P.setDebugGraphicsOptions(0);
        startPanel.add(protoLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        startPanel.add(protoEmail_TF, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 6, 5, 0), 0, 0));
        startPanel.add(new JLabel("Комментарий:"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        startPanel.add(comment_TF, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 6, 5, 0), 0, 0));
        // The strut is the only cell in this row with weightx 1.0, so it takes the extra width and
        // keeps the Start button at the right edge.
        startPanel.add(Box.createHorizontalStrut(8), new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        startPanel.add(startButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));

        // Called once while the layout is built, before init has set module or mid.
        setUserEmail(new JTextField[] { protoEmail_TF });
        monthPanel.add(period_P, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Column 0 holds the month and the mode, column 1 the contract selector and the start
        // panel; the glue in row 2 spans both columns with full weight and keeps the rest at the
        // top.
        this.add(monthPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(modePanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        this.add(startPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(contracts, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(Box.createGlue(), new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private void sendRecalculateRequest() {
        Request req = new Request();
        req.setModule("ipn");
        req.setModuleID(mid);
        req.setAttribute("cids", contracts.getContracts());
        String mode = ClientUtils.getIDFromComboBox(mode_CB);
        // Only the exact id "max" picks MaxRecalculate; "simple" or any other id falls back to
        // Recalculate.
        if(mode.equals("max")) {
            req.setAction("MaxRecalculate");
        } else {
            req.setAction("Recalculate");
        }
        // All attributes are set before the address check, so with an empty address the request is
        // built but never sent.
        String email = protoEmail_TF.getText();
        req.setAttribute("mail", email);
        req.setAttribute("date", period_P.getDateString());
        req.setAttribute("comment", comment_TF.getText());

        // Only a zero-length string is rejected; an address made only of spaces still passes and
        // is sent.
        if (email.length()==0) {
            JOptionPane.showMessageDialog(this, "Укажите почтовый ящик!", "Ошибка",
                    JOptionPane.ERROR_MESSAGE);
        } else {
            Document doc = getDocument(req);
            // The confirmation shows only when checkStatus accepts the reply.
            if (ClientUtils.checkStatus(this, doc))
                JOptionPane.showMessageDialog(this, "Пересчет запущен, оповещение будет \n" +
                        "отправлено на указанный EMail",
                        "Пересчет запущен", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public void init(JFrame f, String module, int mid) {
        super.init(f, module, mid);
        // The contract selector gets the same frame, module and mid as this panel.
        contracts.init(f, module, mid);
    }
}
