// Stand-in for the host client's interface of panels that report their buttons as ActionEvents.
package seltevo.billing.module.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public interface ActionPerformer
{
    public void addActionListener(ActionListener l);

    public void fireActionPerformed(ActionEvent e);
}
