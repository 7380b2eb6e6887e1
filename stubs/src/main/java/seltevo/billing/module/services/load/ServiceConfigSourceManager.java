// Stand-in for the host client's data-source settings of a module: the module's sources (load/SourceList)
// and the load menu, shown when the module asks for it.
package seltevo.billing.module.services.load;

import java.awt.BorderLayout;

import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.common.Request;

public class ServiceConfigSourceManager extends BGPanel
{
    private JList sources = new JList();
    private JMenu loadMenu = new JMenu("Загрузка");

    public ServiceConfigSourceManager()
    {
        setLayout(new BorderLayout());
        JMenuBar menuBar = new JMenuBar();
        loadMenu.add(new JMenuItem("Загрузить данные источника"));
        menuBar.add(loadMenu);
        add(menuBar, BorderLayout.NORTH);
        add(new JScrollPane(sources), BorderLayout.CENTER);
    }

    public void setData()
    {
        Request request = new Request();
        request.setModule("load");
        request.setAction("SourceList");
        request.setModuleID(mid);
        Document doc = getDocument(request);
        if (ClientUtils.checkStatus(this, doc))
            ClientUtils.buildList(sources, doc.getElementsByTagName("list").item(0));
        loadMenu.setVisible(isNeedLoadMenuItems());
    }

    protected boolean isNeedLoadMenuItems()
    {
        return false;
    }
}
