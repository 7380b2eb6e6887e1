/*
 * A panel that edits one network address with a mask, shown as an IP field, a "/" and an integer
 * field. Copy, paste and cut buttons exchange the IP text with the system clipboard. All
 * components are created in initGUI, not in the constructor, so the getters and setters below fail
 * on null fields until initGUI has run. The accessors only forward to the two fields.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGButton;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.IPField;
import seltevo.billing.module.common.IntTextField;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

import ru.seltevo.bgbilling.client.util.ClientUtils;

class AdressNetPanel extends AdressPanel {
    private BGButton copyByte1;
    private BGButton pasteByte1;
    private BGButton cutByte1;
    private IPField iPField;
    private IntTextField maskField1;

    /**
     * Builds nothing; the components are created in initGUI.
     */
    public AdressNetPanel() {
    }

    @Override
    public void initGUI() {
        copyByte1 = new BGButton();
        pasteByte1 = new BGButton();
        cutByte1 = new BGButton();
        iPField = new IPField();
        maskField1 = new IntTextField();
        maskField1.setPreferredSize(new Dimension(100, 24));
        JLabel jLabel4 = new JLabel();
        jLabel4.setFont(new Font("Dialog", 1, 14));
        jLabel4.setText("/");
        copyByte1.setToolTipText("Скопировать");
        copyByte1.setIcon(ClientUtils.getIcon("copy"));
        // The "1" suffix in each action command matches the n = 1 passed to process.
        copyByte1.setActionCommand("copy1");
        copyByte1.setMargin(new Insets(0, 0, 0, 0));
        pasteByte1.setToolTipText("Вставить");
        pasteByte1.setIcon(ClientUtils.getIcon("paste"));
        pasteByte1.setActionCommand("paste1");
        pasteByte1.setMargin(new Insets(0, 0, 0, 0));
        cutByte1.setToolTipText("Вырезать");
        cutByte1.setIcon(ClientUtils.getIcon("cut"));
        cutByte1.setActionCommand("cut1");
        cutByte1.setMargin(new Insets(0, 0, 0, 0));

        this.setLayout(new GridBagLayout());
        this.setBorder(new BGTitleBorder(" Диапазон адресов "));
        this.add(copyByte1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        this.add(pasteByte1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.add(cutByte1, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        this.add(iPField, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(jLabel4, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));
        this.add(maskField1, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 2, 0, 5), 0, 0));

        // One listener serves all three buttons and picks the operation by the action command.
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String actionCommand = e.getActionCommand();
                process(actionCommand, 1, iPField);
            }

            // Matches the command against the operation name plus n, so "copy1" copies from the
            // field passed for n = 1.
            void process(String actionCommand, int n, IPField ipTextField) {
                Clipboard theClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                if (actionCommand.equals("copy" + n)) {
                    String ip = ipTextField.getIP();
                    // An empty or null IP is not put on the clipboard, so the previous clipboard
                    // content stays.
                    if (ip != null && ip.length() > 0) {
                        StringSelection buffer = new StringSelection(ip);
                        theClipboard.setContents(buffer, buffer);
                    }
                } else if (actionCommand.equals("cut" + n)) {
                    String ip = ipTextField.getIP();
                    if (ip != null && ip.length() > 0) {
                        StringSelection buffer = new StringSelection(ip);
                        theClipboard.setContents(buffer, buffer);
                    }
                    ipTextField.setIP("0.0.0.0");
                } else if (actionCommand.equals("paste" + n)) {
                    // Pastes the clipboard text into the field. If the content can't be read as a
                    // string, the exception is caught and the panel beeps instead of pasting.
                    Transferable content = theClipboard.getContents(this);
                    if (content != null) {
                        try {
                            ipTextField.setIP((String) content.getTransferData(DataFlavor.stringFlavor));
                        } catch (Exception e) {
                            Toolkit.getDefaultToolkit().beep();
                        }
                    }
                }
            }
        };
        cutByte1.addActionListener(al);
        pasteByte1.addActionListener(al);
        copyByte1.addActionListener(al);
    }

    public long getIPValue() {
        return iPField.getIPValue();
    }

    public int getMask() {
        // Narrows the mask field's value to int.
        return (int) maskField1.getValue();
    }

    public void setIPValue(long value) {
        iPField.setIPValue(value);
    }

    public void setMask(int mask) {
        maskField1.setValue(mask);
    }

    /**
     * Enables or disables only the IP and mask fields; the clipboard buttons stay active.
     */
    public void setIpEnabled(boolean enabled) {
        iPField.setEnabled(enabled);
        maskField1.setEnabled(enabled);
    }
}
