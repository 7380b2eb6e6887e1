// Stand-in for the host client's configuration text editor.
package seltevo.billing.module.common;

import java.awt.Font;

import javax.swing.JTextArea;

public class ConfigEditorPane extends JTextArea
{
    public ConfigEditorPane()
    {
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    }
}
