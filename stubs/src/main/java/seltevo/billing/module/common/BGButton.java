// Stand-in for the host client's button.
package seltevo.billing.module.common;

import javax.swing.JButton;

public class BGButton extends JButton
{
    public BGButton()
    {
    }

    public BGButton(String text)
    {
        super(text);
    }
}
