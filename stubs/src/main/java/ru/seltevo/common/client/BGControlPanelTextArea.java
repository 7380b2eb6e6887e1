// Stand-in for the host client's titled text area.
package ru.seltevo.common.client;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class BGControlPanelTextArea extends JPanel
{
    private JTextArea area = new JTextArea();

    public BGControlPanelTextArea()
    {
        super(new BorderLayout());
        add(new JScrollPane(area), BorderLayout.CENTER);
    }

    public JTextArea getJTextArea()
    {
        return area;
    }

    public void setTitle(String title)
    {
        setBorder(BorderFactory.createTitledBorder(title));
    }

    public void setText(String text)
    {
        area.setText(text);
    }

    public String getText()
    {
        return area.getText();
    }
}
