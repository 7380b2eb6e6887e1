// Stand-in for the host client's module settings window: the tabs listed in the module descriptor
// (<config_tabs><tab class=".." title=".."/>), with the new/edit/delete/refresh toolbar.
package seltevo.billing.module.services;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import seltevo.billing.module.common.BGPanel;

public class ActionServiceConfigBase extends JPanel
{
    private JTabbedPane tabs = new JTabbedPane();

    public ActionServiceConfigBase()
    {
        super(new BorderLayout());
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        addButton(toolBar, "Новый", "newItem");
        addButton(toolBar, "Редактировать", "editItem");
        addButton(toolBar, "Удалить", "deleteItem");
        addButton(toolBar, "Обновить", "setData");
        add(toolBar, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        tabs.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                if (getSelectedTab() != null)
                    getSelectedTab().setData();
            }
        });
    }

    private void addButton(JToolBar toolBar, String title, final String command)
    {
        JButton button = new JButton(title);
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                BGPanel tab = getSelectedTab();
                if (tab == null)
                    return;
                if ("newItem".equals(command))
                    tab.newItem();
                else if ("editItem".equals(command))
                    tab.editItem();
                else if ("deleteItem".equals(command))
                    tab.deleteItem();
                else
                    tab.setData();
            }
        });
        toolBar.add(button);
    }

    public void init(JFrame frame, String module, int mid)
    {
        NodeList list = ClientUtils.getModuleDoc(getClass()).getElementsByTagName("tab");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element tab = (Element)list.item(i);
            String className = tab.getAttribute("class");
            if (!className.contains("."))
                className = getClass().getPackage().getName() + "." + className;
            BGPanel panel = Utils.newInstance(className, BGPanel.class);
            panel.init(frame, module, mid);
            tabs.addTab(tab.getAttribute("title"), panel);
        }
    }

    private BGPanel getSelectedTab()
    {
        return (BGPanel)tabs.getSelectedComponent();
    }
}
