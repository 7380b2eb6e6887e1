/*
 * Shows a captioned, scrollable ConfigEditorPane whose text getData and setData read and replace
 * whole.
 */
package seltevo.billing.module.services.ipn.editor;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.ConfigEditorPane;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class RuleTypeEditorPanel extends BGPanel
{
    protected ConfigEditorPane rule = new ConfigEditorPane();

    public RuleTypeEditorPanel()
    {
        jbInit();
    }

    private void jbInit()
    {
        this.setLayout(new GridBagLayout());

        // getLabelTitle runs during construction, so a subclass override executes before that
        // subclass's own field initializers.
        this.add(new JLabel(getLabelTitle()), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 0), 0, 0));

        JScrollPane ruleScroll = new JScrollPane(rule);
        this.add(ruleScroll, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 0, 5), 0, 0));
    }

    public String getData()
    {
        return rule.getText();
    }

    public void setData(String value)
    {
        rule.setText(value);
    }

    /**
     * Overriding this changes the caption, which is read only once, when the panel is built.
     */
    protected String getLabelTitle()
    {
        return "Редактор типов правил ";
    }
}
