// Stand-in for the host client's tree-table model: the tree under a root node shown as table rows,
// every branch expanded; column 0 is drawn with the node's depth and icon by JTreeTable.
package seltevo.billing.module.common.table.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class TreeTableModel<T extends TreeNode<T>> extends AbstractTableModel
{
    protected T root;
    protected JTreeTable table;
    private String[] columns;
    private List<T> rows = new ArrayList<T>();
    private List<Integer> depths = new ArrayList<Integer>();

    public TreeTableModel(T root, String[] columns)
    {
        this.root = root;
        this.columns = columns;
        refresh();
    }

    void setTreeTable(JTreeTable table)
    {
        this.table = table;
    }

    public Object getRoot()
    {
        return root;
    }

    /** Rebuilds the rows after the tree has changed. */
    public void refresh()
    {
        rows.clear();
        depths.clear();
        add(root, 0);
        fireTableDataChanged();
    }

    private void add(T node, int depth)
    {
        rows.add(node);
        depths.add(depth);
        if (node.child != null)
        {
            for (T c : node.child)
                add(c, depth + 1);
        }
    }

    public T getNode(int row)
    {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getDepth(int row)
    {
        return depths.get(row);
    }

    public int getRowCount()
    {
        return rows.size();
    }

    public int getColumnCount()
    {
        return columns.length;
    }

    public String getColumnName(int column)
    {
        return columns[column];
    }

    public Object getValueAt(int row, int column)
    {
        return rows.get(row).getValueAt(column);
    }
}
