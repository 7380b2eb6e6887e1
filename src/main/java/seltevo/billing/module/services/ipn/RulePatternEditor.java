/*
 * Edits a named rule pattern. setData asks the server for the pattern selected by id and passes
 * the reply to setDocument, which fills the name field and the rule text area. The button panel
 * drives everything else through bGControlPanel_02_actionPerformed: reset reloads from the server,
 * ok validates the name and sends the edited pattern back, cancel hides the panel, and help opens
 * a help page. The panel hides only after a save whose status check passes, or on cancel, so a
 * failed save leaves the edits on screen.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;

public class RulePatternEditor extends BGPanel {
    BGButtonPanelRestoreOkCancelHelp bGControlPanel_02 = new BGButtonPanelRestoreOkCancelHelp();
    JScrollPane jScrollPane1 = new JScrollPane();
    JTextField patternName = new JTextField();
    JTextArea patternRule = new JTextArea();
    JPanel jPanel1 = new JPanel();
    JPanel jPanel2 = new JPanel();
    /**
     * Titles for three bordered areas: the whole editor, the name field and the rules area.
     */
    TitledBorder titledBorder1;
    TitledBorder titledBorder2;
    TitledBorder titledBorder3;

    public RulePatternEditor() {
        // An exception during layout setup is printed rather than rethrown, so construction still
        // completes with whatever was laid out.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception {
        titledBorder1 =
            new TitledBorder(BorderFactory.createLineBorder(new Color(153,
                                                                      153,
                                                                      153),
                                                            2),
                             " Редактор ");
        titledBorder2 =
            new TitledBorder(BorderFactory.createLineBorder(new Color(153,
                                                                      153,
                                                                      153),
                                                            2),
                             " Наименование шаблона ");
        titledBorder3 =
            new TitledBorder(BorderFactory.createLineBorder(new Color(153,
                                                                      153,
                                                                      153),
                                                            2),
                             " Правила ");
        this.setBorder(titledBorder1);
        this.setLayout(new GridBagLayout());
        jPanel1.setLayout(new GridBagLayout());
        jPanel2.setLayout(new GridBagLayout());
        patternRule.setText("");
        jPanel1.setBorder(titledBorder2);
        patternName.setText("");
        jPanel2.setBorder(titledBorder3);
        bGControlPanel_02.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                bGControlPanel_02_actionPerformed(e);
            }
        });
        jScrollPane1.setMinimumSize(new Dimension(22, 170));
        this.add(jPanel1,   new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanel1.add(patternName,  new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        this.add(jPanel2,  new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        jPanel2.add(jScrollPane1,  new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        // The text area is the scroll pane's view, so rule text is shown inside the scrolling
        // Rules box.
        jScrollPane1.getViewport().add(patternRule,null);
        this.add(bGControlPanel_02,    new GridBagConstraints(0, 2, 1, 1, 1.0
                                                              , 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(10, 10, 10, 10), 0, 0));
        patternRule.setMinimumSize(new Dimension(100, 400));
        patternRule.setPreferredSize(new Dimension(100, 400));
    }

    @Override
    public void setData() {
        Request request = new Request();
        request.setModule(module);
        request.setModuleID(mid);
        request.setAction("PatternRule");
        // Without an id, no pid attribute is sent.
        if(id!=null) {
            request.setAttribute("pid", id);
        }
        
        Document doc = getDocument(request);
        // The status result does not stop the method here; setDocument runs on the reply either
        // way.
        ClientUtils.checkStatus(this, doc);
        setDocument(doc);
    }

    public void setDocument(Document doc) {
        // Being public, setDocument lets a caller fill the editor from a document it already
        // holds, without a server request.
        Node pattern = XMLUtils.getNode(doc,"pattern");
        
        // A missing title attribute shows as an empty name.
        patternName.setText(XMLUtils.getAttributeValue(pattern, "title", ""));
        
        StringBuffer rule = new StringBuffer();
        // Each child of pattern that has children of its own becomes one line: its first child's
        // value followed by a newline. For two rows holding "a" and "b", the text becomes
        // "a\nb\n". Children with no children of their own are skipped.
        if(pattern.hasChildNodes()) {
            NodeList list = pattern.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                Node row = list.item(i);
                if(row.hasChildNodes()) {
                    rule.append(row.getFirstChild().getNodeValue());
                    rule.append("\n");
                }
            }
        }
        
        patternRule.setText(rule.toString());
    }

    /**
     * Dispatches on the button's action command; an unrecognized command does nothing.
     */
    void bGControlPanel_02_actionPerformed(ActionEvent e) {
        String actionCommand= e.getActionCommand();
        if ("reset".equals(actionCommand)) {
            setData();
        } else if ("ok".equals(actionCommand)) {
            // Trimming makes a name of only spaces count as empty, which blocks saving.
            String title = patternName.getText().trim();
            if(title.length()==0){
                JOptionPane.showMessageDialog(this
                                      , "Не введено наименование шаблона"
                                      , "Сообщение"
                                      , JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            Request request = new Request();
            request.setModule(module);
            request.setAction("UpdatePatternRule");
            // Sends the same pid that was used when loading, with the trimmed name and the trimmed
            // rule text; trimming also drops the trailing newline that setDocument adds after the
            // last rule.
            request.setAttribute("pid", id);
            request.setModuleID(mid);
            request.setAttribute("title", title);
            request.setAttribute("pattern", patternRule.getText().trim());
            if(ClientUtils.checkStatus(this, getDocument(request)))
                setVisible(false);
            
        } else if ("cancel".equals(actionCommand)) {
            setVisible(false);
        } else if ("help".equals(actionCommand)) {
            // Help is opened under the GateEditor class name.
            openHelp(GateEditor.class.getName());
        }
    }
}
