/*
 * Edits a rule type, with its title and comment on the left and type-specific data in a
 * RuleTypeEditorPanel on the right. setData fills the right side, then either clears the fields
 * for a new type (id "0") or loads an existing one with "GetRuleType". stopEdit runs from the
 * ok/cancel buttons and sends "UpdateRuleType" with the title, the comment and the editor panel's
 * data. The editor panel exists only after setData has run, so pressing ok before any setData
 * simply hides the panel without saving.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.services.ipn.editor.RuleTypeEditorPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

public class RuleTypeEditor extends BGPanel {
    private BGTextField title_TF = new BGTextField();
    private JTextArea comment_TA = new JTextArea();
    private JPanel rightPanel = new JPanel(new GridBagLayout());
    /**
     * Placeholder shown on the right until an editor panel replaces it.
     */
    private JLabel emptyLabel = new JLabel("Редактор не сопоставлен");
    /**
     * Shared constraints, so the placeholder and the editor panel fill the same right-hand cell.
     */
    private GridBagConstraints rightConstraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
    /**
     * Null until the first setData; each setData replaces it with a fresh panel, so data from an
     * earlier load is dropped.
     */
    private RuleTypeEditorPanel ruleTypeEditor;

    public RuleTypeEditor() {
        jbInit();
    }

    private void jbInit() {
        title_TF.setMinimumSize(new Dimension(300, 24));
        title_TF.setPreferredSize(new Dimension(300, 24));

        BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
        okCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Any command other than "ok" closes without saving.
                stopEdit(e.getActionCommand().equals("ok"));
            }
        });

        rightPanel.add(emptyLabel, rightConstraints);

        setLayout(new GridBagLayout());
        add(new JLabel("Название"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(title_TF, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(new JLabel("Комментарий"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        add(new JScrollPane(comment_TA), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        // The buttons span both columns of row 4, under the fields and under the right panel,
        // which covers rows 0 to 3 of column 1.
        add(okCancel, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
        add(rightPanel, new GridBagConstraints(1, 0, 1, 4, 1.0, 1.0, GridBagConstraints.CENTER,
        		GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    public void init(JFrame frame, String module, int mid) {
        super.init(frame, module, mid);
    }

    @Override
    public void setData() {
        // The placeholder is restored first, but a new panel is always created just after it, so
        // the right side ends up showing that panel.
        rightPanel.removeAll();
        rightPanel.add(emptyLabel, rightConstraints);

        //create rule type editor
        ruleTypeEditor = new RuleTypeEditorPanel();

        if(ruleTypeEditor!=null) {
            rightPanel.removeAll();
            rightPanel.add(ruleTypeEditor, rightConstraints);
        }

        //set data
        if("0".equals(id)) {
            title_TF.setText("");
            comment_TA.setText("");
        } else {
            Request req = new Request();
            req.setModule(module);
            req.setModuleID(mid);
            req.setAction("GetRuleType");
            req.setAttribute("id", id);
            Document doc = getDocument(req);
            if(ClientUtils.checkStatus(this, doc)) {
                Element type = XMLUtils.getElement(doc, "rule_type");
                title_TF.setText(type.getAttribute("title"));
                comment_TA.setText(ClientUtils.linesToString(XMLUtils.getElement(doc, "comment")));

                if(ruleTypeEditor!=null) {
                    // The editor's data comes from the data element nested in rule_type, selected
                    // by an absolute path from the document root.
                    Element data = XMLUtils.selectElement(doc, "/data/rule_type/data");
                    ruleTypeEditor.setData(ClientUtils.linesToString(data));
                }
            }
        }

        // updateUI reinstalls this panel's look-and-feel delegate, which revalidates and repaints
        // it, so the swapped right-hand component is laid out and drawn.
        updateUI();
    }

    private void stopEdit(boolean save) {
        // Saving needs both the ok button and an editor panel; in every other case the else branch
        // only hides the panel.
        if(save && ruleTypeEditor!=null) {
            //get data
            String title = title_TF.getText();
            // A blank title shows an error and returns with the panel still open, so the user can
            // correct it.
            if(Utils.isBlankString(title)) {
                JOptionPane.showMessageDialog(this, "Введите название!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }

            Request req = new Request();
            req.setModule(module);
            req.setAction("UpdateRuleType");
            req.setModuleID(mid);
            req.setAttribute("id", id);
            req.setAttribute("title", title);
            req.setAttribute("comment", comment_TA.getText());
            req.setAttribute("data", ruleTypeEditor.getData());
            // The panel closes only when the status check passes; otherwise it stays open with the
            // entered values.
            if(ClientUtils.checkStatus(this, getDocument(req))) {
                setVisible(false);
            }
        } else {
            setVisible(false);
        }
    }
}
