// Stand-in for the host client's Swing helpers.
package ru.seltevo.common.client;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

public class BGSwingUtilites
{
    public static void wrapBorder(JComponent component, String title)
    {
        component.setBorder(BorderFactory.createTitledBorder(title));
    }
}
