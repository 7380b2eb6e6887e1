/*
 * Base Swing panel for monitor views: a table that fills the panel above a right-aligned close
 * button, plus a small listener registry that outside code uses to learn when the panel should
 * close. Subclasses assign model in their constructors, and jbInit wraps that model in a BGUTable,
 * so model must be set before jbInit runs. Clicking the button sends an event with the command
 * close through fireActionPerformed to every registered listener. gateId is kept here so
 * subclasses can send it with their data requests.
 */
package ru.seltevo.bgbilling.modules.ipn.client;

import seltevo.billing.module.common.ActionPerformer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.table.TableModel;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.common.client.table.BGTableModel;

public class AbstractMonitorPanel extends BGUPanel implements ActionPerformer
{
    /**
     * Copy-on-write list: addActionListener builds a new vector and swaps it in, instead of
     * changing the one a dispatch may be reading.
     */
    private transient Vector<ActionListener> actionListeners;

    protected Integer gateId = null;
    protected BGTableModel<?> model;
    protected BGUTable table;

    protected void jbInit()
    {
        this.setLayout(new GridBagLayout());

        // таблица
        table = new BGUTable((TableModel) model);
        JScrollPane jScrollPanel = new JScrollPane();
        jScrollPanel.setViewportView(table);
        // Weights of 1.0 on both axes with BOTH fill give all spare space to the scrolled table;
        // the button row below gets none.
        add(jScrollPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // кнопка закрыть
        JButton close = new JButton();
        close.setText("Закрыть");
        close.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fireActionPerformed(new ActionEvent(this, 0, "close"));
            }
        });
        add(close, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(5, 5, 5, 0), 0, 0));
    }

    public void fireActionPerformed(ActionEvent event)
    {
        if (actionListeners != null)
        {
            // The loop runs over a copy, so a listener that registers another listener during
            // dispatch does not change the current round.
            Vector<ActionListener> listeners = new Vector<ActionListener>(actionListeners);
            int count = listeners.size();
            for (int i = 0; i < count; ++i)
            {
                listeners.elementAt(i).actionPerformed(event);
            }
        }
    }

    public synchronized void addActionListener(ActionListener l)
    {
        Vector<ActionListener> v = new Vector<ActionListener>();
        if (actionListeners != null)
            v.addAll(actionListeners);
        // A listener that is already present is not added twice, and the field then keeps its old
        // vector.
        if (!v.contains(l))
        {
            v.addElement(l);
            actionListeners = v;
        }
    }

    public Integer getGateId()
    {
        return gateId;
    }

    public void setGateId(Integer gateId)
    {
        this.gateId = gateId;
    }
}
