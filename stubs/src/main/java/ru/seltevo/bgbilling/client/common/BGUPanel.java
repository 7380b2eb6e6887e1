// Stand-in for the host client's new-style panel: built once (explicitly or when first shown), with
// named actions the host runs by performAction.
package ru.seltevo.bgbilling.client.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

public class BGUPanel extends JPanel
{
    private boolean built = false;
    private Map<String, ActionListener> actions = new HashMap<String, ActionListener>();

    protected void build()
    {
        if (built)
            return;
        built = true;
        jbInit();
        initActions();
    }

    public void addNotify()
    {
        build();
        super.addNotify();
    }

    protected void jbInit()
    {
    }

    protected void initActions()
    {
    }

    protected void newAction(String command, String title, ActionListener listener)
    {
        actions.put(command, listener);
    }

    public void performAction(String command)
    {
        build();
        ActionListener listener = actions.get(command);
        if (listener != null)
            listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
    }

    public ClientContext getContext()
    {
        return ClientContext.getContext(this);
    }
}
