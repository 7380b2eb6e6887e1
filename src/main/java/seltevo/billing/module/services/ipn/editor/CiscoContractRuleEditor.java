/*
 * Adds a Cisco ACL tab to the inherited contract rule editor. The tab holds a list of ACLs fetched
 * from the server for the current gate and a read-only start position. getRule strips the ACL id
 * and the position out of a stored rule into these widgets and returns the remaining text.
 * addUpdateParams does the reverse, appending the selected ACL and the position to the rule text.
 * The aclCode field carries the ACL id from getRule to setData, which reselects it after the list
 * has been refilled.
 */
package seltevo.billing.module.services.ipn.editor;

import seltevo.billing.common.module.ipn.CiscoRuleOptions;
import seltevo.billing.module.common.BGTextField;
import seltevo.billing.module.common.Request;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class CiscoContractRuleEditor
    extends ManadContractRuleEditor
{
    /**
     * Disabled in getCommandPanel, so its text comes only from getRule and goes back out through
     * addUpdateParams.
     */
    private BGTextField fromPos;
    private JList aclList;
    /**
     * Id of the ACL found in the last parsed rule; it stays empty until getRule runs.
     */
    private String aclCode = "";

    public CiscoContractRuleEditor()
    {
    }

    @Override
    protected JPanel getCommandPanel()
    {
        fromPos = new BGTextField();
        aclList = new JList();
        fromPos.setEnabled(false);

        JPanel ciscoPanel = new JPanel(new GridBagLayout());
        ciscoPanel.add(new JLabel("С позиции:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        ciscoPanel.add(fromPos, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        ciscoPanel.add(new JLabel("ACL список:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
        ciscoPanel.add(new JScrollPane(aclList), new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        JTabbedPane ruleAndIfacePanel = new JTabbedPane();
        // The inherited rule text area gets its own "Команды" tab next to the ACL tab, rather than
        // sharing a panel with it.
        JScrollPane ruleScroll = new JScrollPane(rule_TA);

        ruleAndIfacePanel.add("ACL", ciscoPanel);

        JPanel cmdPanel = new JPanel(new GridBagLayout());

        cmdPanel.add(ruleScroll, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        ruleAndIfacePanel.add("Команды", cmdPanel);

        JPanel result = new JPanel(new BorderLayout());
        result.add(ruleAndIfacePanel);
        return result;
    }

    @Override
    public void setData()
    {
        super.setData();
        Request req = new Request();
        req.setModule(module);
        req.setAction("CiscoAclList");
        req.setModuleID(mid);
        req.setAttribute("gate", gateId);
        Document doc = getDocument(req);

        // The list is only refilled when the server reports success, so on failure it keeps its
        // previous contents.
        if(ClientUtils.checkStatus(this, doc))
        {
            ClientUtils.buildList(aclList, XMLUtils.getElement(doc, "list"));
        }

        // Runs after buildList so the selection applies to the freshly loaded entries; it also
        // runs when the status check failed.
        ClientUtils.setListSelection(aclList, aclCode);
    }

    @Override
    protected String getRule(String rule)
    {
        CiscoRuleOptions ruleOptions = CiscoRuleOptions.extractParams(rule);
        // The options must be extracted before clearFromParams removes them from the text, or they
        // would be lost.
        rule = CiscoRuleOptions.clearFromParams(rule);

        aclCode = String.valueOf(ruleOptions.aclId);
        fromPos.setText(String.valueOf(ruleOptions.fromPos));

        return rule;
    }

    @Override
    protected String addUpdateParams(String rule)
    {
        int acl = Utils.parseInt(ClientUtils.getIDFromList(aclList));

        // A selected id that parses to zero or less is rejected: the user sees an error dialog and
        // null is returned instead of a rule.
        if(acl <= 0)
        {
            JOptionPane.showMessageDialog(this, "Не выбран ACL!", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        CiscoRuleOptions ruleOptions = new CiscoRuleOptions();
        ruleOptions.aclId = acl;
        // The position is copied back from the disabled field, so it keeps the value that getRule
        // put there.
        ruleOptions.fromPos = Utils.parseInt(fromPos.getText());

        rule = CiscoRuleOptions.addParams(rule, ruleOptions);

        return rule;
    }

    @Override
    protected String getUpdateAction()
    {
        return "UpdateCiscoContractRule";
    }

    @Override
    protected String getGenerateAction()
    {
        return "GenerateRule";
    }
}
