// Stands in for the host client's tariff editor node: a tree node with a view, an editor panel and
// its data (key=value lines, the form the server's tariff nodes read).
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.tariff.directory.Directory;
import seltevo.billing.module.tariff.directory.DirectoryItem;
import seltevo.billing.module.tariff.directory.DirectoryManager;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public abstract class DefaultTariffTreeNode
    extends DefaultMutableTreeNode
    implements TariffTreeNode
{
    protected int id;
    protected int mtree;
    protected String type;
    protected TariffTree tree;
    protected ModuleTariffConfig config;
    private String data = "";

    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> childsArray)
    {
        this.id = id;
        this.mtree = mtree;
        this.type = type;
        this.tree = tree;
        this.config = config;
    }

    protected abstract JPanel getEditorPanel();

    public abstract Component getView();

    protected void loadData()
    {
    }

    protected void saveData()
    {
        serializeData();
    }

    protected void serializeData()
    {
    }

    public String getData()
    {
        return data;
    }

    protected DirectoryManager getDirManager()
    {
        return config.getDirManager();
    }

    protected Map<String, String> getDataInHash()
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String line : data.split("\r?\n"))
        {
            int pos = line.indexOf('=');
            if (pos > 0)
                result.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
        }
        return result;
    }

    protected void setDataInHash(Map<String, String> values)
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet())
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        data = sb.toString();
    }

    protected void buildDirectoryCombo(Directory dir, JComboBox combo)
    {
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (DirectoryItem item : dir.getItems())
            model.addElement(new ComboBoxItem(String.valueOf(item.getCode()), item.getTitle()));
        combo.setModel(model);
    }

    protected void setDirectoryItemSelection(JComboBox combo, int code)
    {
        ClientUtils.setComboBoxSelection(combo, String.valueOf(code));
    }

    protected int getIdFromDirectoryCombo(JComboBox combo)
    {
        return Utils.parseInt(ClientUtils.getIDFromComboBox(combo), 0);
    }
}
