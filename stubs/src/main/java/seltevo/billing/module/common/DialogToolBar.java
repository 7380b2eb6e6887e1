// Stand-in for the host client's toolbar of list commands (new, edit, delete...).
package seltevo.billing.module.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JToolBar;

public class DialogToolBar extends JToolBar
{
    public static String NEW_ITEM = "newItem";
    public static String EDIT_ITEM = "editItem";
    public static String DELETE_ITEM = "deleteItem";

    private static final Map<String, String> TITLES = new LinkedHashMap<String, String>();
    static
    {
        TITLES.put(NEW_ITEM, "Добавить");
        TITLES.put(EDIT_ITEM, "Редактировать");
        TITLES.put(DELETE_ITEM, "Удалить");
    }

    private ActionListener listener;

    public void setDefaultButtons(ActionListener l)
    {
        listener = l;
        setToolBar(TITLES.keySet().toArray(new String[0]));
    }

    public void setActionListener(ActionListener l)
    {
        listener = l;
    }

    public void setToolBar(String[] commands)
    {
        removeAll();
        for (final String command : commands)
        {
            JButton button = new JButton(TITLES.containsKey(command) ? TITLES.get(command) : command);
            button.setActionCommand(command);
            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (listener != null)
                        listener.actionPerformed(e);
                }
            });
            add(button);
        }
        revalidate();
    }
}
