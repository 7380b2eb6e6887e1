// Stand-in for the host client's OK/Cancel button row; fires "ok" or "cancel".
package ru.seltevo.common.client;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class BGButtonPanelOkCancel extends JPanel
{
    public BGButtonPanelOkCancel()
    {
        super(new FlowLayout(FlowLayout.RIGHT));
        addButtons();
    }

    protected void addButtons()
    {
        addButton("OK", "ok");
        addButton("Отмена", "cancel");
    }

    protected void addButton(String title, String command)
    {
        JButton button = new JButton(title);
        button.setActionCommand(command);
        add(button);
    }

    public void addActionListener(ActionListener l)
    {
        for (int i = 0; i < getComponentCount(); i++)
            ((JButton)getComponent(i)).addActionListener(l);
    }
}
