/*
 * Table model for a gate tree built from nested row elements of a server reply. load clears the
 * root's children, rebuilds them recursively from the rows and refreshes, then can select a node
 * again by id. The selection helpers read the selected rows of the attached table and leave out
 * the root.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.table.tree.TreeNode;
import seltevo.billing.module.common.table.tree.TreeTableModel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.Utils;

/**
 * Дерево шлюзов: строки ответа GateInfo, вложенные по родителю.
 */
public class GateTreeTableModel<T extends TreeNode<T>> extends TreeTableModel<T>
{
    @SuppressWarnings("unchecked")
    public GateTreeTableModel()
    {
        // The unchecked cast assumes T is GateTreeTableNode or a supertype of it, since build also
        // adds GateTreeTableNode children cast to T.
        super((T)new GateTreeTableNode(), new String[]{ "Шлюз", "Тип", "Адрес", "Комментарий" });
    }

    /**
     * Rebuilds the tree from the nested rows of data. The node with selectId, or else the node
     * selected before, is selected again when select is set.
     */
    public void load(Element data, String selectId, boolean select)
    {
        // The old selection is read before the children are cleared, because afterwards it is
        // gone.
        String selectedId = selectId != null ? selectId : getSelectedId();
        if (root.getChildren() != null)
            root.getChildren().clear();
        if (data != null)
            build(data, root);
        refresh();

        if (select && selectedId != null && table != null)
        {
            // Each row whose id matches is selected in turn, and setRowSelectionInterval replaces
            // the selection, so the last match stays selected.
            for (int row = 0; row < getRowCount(); row++)
            {
                if (String.valueOf(getNode(row).id).equals(selectedId) && getNode(row) != root)
                {
                    table.setRowSelectionInterval(row, row);
                    table.scrollRectToVisible(table.getCellRect(row, 0, true));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void build(Element parent, T parentNode)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            // Only child elements named row become nodes, so text and other elements between rows
            // are skipped. Rows nested in a row become that row's children through the recursive
            // call.
            if (!"row".equals(n.getNodeName()))
                continue;
            Element row = (Element)n;
            GateTreeTableNode node = new GateTreeTableNode();
            // A missing or non-numeric id or typeId becomes 0, and is_used is true only for
            // exactly "1".
            node.id = Utils.parseInt(row.getAttribute("id"), 0);
            node.setHost(row.getAttribute("host"));
            node.setPort(row.getAttribute("port"));
            node.setAddress(row.getAttribute("address"));
            node.setComment(row.getAttribute("comment"));
            node.setType(row.getAttribute("type"));
            node.setTypeId(Utils.parseInt(row.getAttribute("typeId"), 0));
            node.setTypeName(row.getAttribute("typeName"));
            node.setIsUsed("1".equals(row.getAttribute("is_used")));
            parentNode.addChild((T)node);
            build(row, (T)node);
        }
    }

    public List<T> getSelectedNodes()
    {
        List<T> result = new ArrayList<T>();
        if (table != null)
        {
            for (int row : table.getSelectedRows())
            {
                // The root is never returned, and with no table attached the list is empty.
                if (getNode(row) != root)
                    result.add(getNode(row));
            }
        }
        return result;
    }

    public T getSelectedNode()
    {
        List<T> nodes = getSelectedNodes();
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public String getSelectedId()
    {
        T node = getSelectedNode();
        return node == null ? null : String.valueOf(node.id);
    }

    public String getSelectedId(Component parent, String message)
    {
        String id = getSelectedId();
        if (id == null)
            JOptionPane.showMessageDialog(parent, message, "Сообщение", JOptionPane.ERROR_MESSAGE);
        return id;
    }
}
