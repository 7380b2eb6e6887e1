// Stand-in for the host client's base panel: module/contract ids, record id and server access.
package seltevo.billing.module.common;

import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import seltevo.billing.ShellFrame;
import seltevo.billing.module.admin.TransferManager;

public class BGPanel extends JPanel
{
    protected String module;
    protected int mid = -1;
    protected int cid = -1;
    protected String id;
    protected JFrame parentFrame;
    protected String rb_name = ClientUtils.getModuleDocName(getClass());
    protected Document moduleDoc = ClientUtils.getModuleDoc(getClass());
    protected boolean init = false;

    public void init(JFrame frame, String module, int mid)
    {
        this.parentFrame = frame;
        this.module = module;
        this.mid = mid;
    }

    public void setData()
    {
    }

    public void newItem()
    {
    }

    public void editItem()
    {
    }

    public void deleteItem()
    {
    }

    public void setID(String id)
    {
        this.id = id;
    }

    public String getID()
    {
        return id;
    }

    public void setContractId(int cid)
    {
        this.cid = cid;
    }

    public JFrame getParentFrame()
    {
        return parentFrame;
    }

    protected Document getDocument(Request request)
    {
        return TransferManager.getDocument(request);
    }

    protected void openHelp(String key)
    {
        JOptionPane.showMessageDialog(this, "Справка не установлена: " + key, "Справка", JOptionPane.INFORMATION_MESSAGE);
    }

    /** The contracts whose cards are open in the shell, as items with attribute "cid". */
    protected void setOpenContractsToList(JList list)
    {
        DefaultListModel<ListItem> model = new DefaultListModel<ListItem>();
        for (Map.Entry<Integer, String> e : ShellFrame.getOpenContracts().entrySet())
        {
            ListItem item = new ListItem(e.getValue());
            item.setAttribute("cid", String.valueOf(e.getKey()));
            model.addElement(item);
        }
        list.setModel(model);
    }
}
