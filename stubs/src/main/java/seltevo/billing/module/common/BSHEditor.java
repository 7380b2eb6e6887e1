// Stand-in for the host client's script editor: a text area that can select a line/column range.
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

public class BSHEditor extends JPanel
{
    private JTextArea text = new JTextArea();

    public BSHEditor()
    {
        super(new BorderLayout());
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(new JScrollPane(text), BorderLayout.CENTER);
    }

    public void setText(String s)
    {
        text.setText(s);
    }

    public String getText()
    {
        return text.getText();
    }

    /** Lines and columns count from 1. */
    public void select(int line1, int col1, int line2, int col2)
    {
        try
        {
            int start = text.getLineStartOffset(Math.max(0, line1 - 1)) + Math.max(0, col1 - 1);
            int end = text.getLineStartOffset(Math.max(0, line2 - 1)) + Math.max(0, col2);
            text.requestFocus();
            text.select(Math.min(start, text.getDocument().getLength()), Math.min(end, text.getDocument().getLength()));
        }
        catch (BadLocationException e)
        {
        }
    }
}
