// Stand-in for the host client's text field.
package seltevo.billing.module.common;

import javax.swing.JTextField;

public class BGTextField extends JTextField
{
    public BGTextField()
    {
    }

    public BGTextField(int columns)
    {
        super(columns);
    }
}
