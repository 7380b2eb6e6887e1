/*
 * A placeholder rule type editor for empty gates: it only shows a label, always returns empty data
 * and ignores any value passed to setData.
 */
package seltevo.billing.module.services.ipn.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;

/**
 * Редактор правил для шлюзов с типом empty
 */
public class EmptyRuleTypeEditor
    extends RuleTypeEditorPanel
{
    public EmptyRuleTypeEditor()
    {
        jbInit();
    }

    private void jbInit()
    {
        this.setLayout(new GridBagLayout());

        JLabel label = new JLabel("Редактор правил Empty шлюза \n(свойства недоступны)");

        this.add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
    }

    /**
     * Always the empty string, whatever setData received, because nothing is stored.
     */
    public String getData()
    {
        return "";
    }

    public void setData(String value)
    {
    }
}
