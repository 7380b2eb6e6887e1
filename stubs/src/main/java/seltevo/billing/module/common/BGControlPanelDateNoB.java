// Stand-in for the host client's date field that reports a changed date as an ActionEvent.
package seltevo.billing.module.common;

import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public class BGControlPanelDateNoB extends BGControlPanelDate
{
    public BGControlPanelDateNoB()
    {
        field.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                field.postActionEvent();
            }
        });
    }

    public void addActionListener(ActionListener l)
    {
        field.addActionListener(l);
    }
}
