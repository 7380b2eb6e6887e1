// Stand-in for the host client's tree-table node: an id, a parent and an ordered child list.
package seltevo.billing.module.common.table.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class TreeNode<T extends TreeNode<T>>
{
    public int id;
    protected T parent;
    protected List<T> child;

    public TreeNode()
    {
    }

    public T getParent()
    {
        return parent;
    }

    public List<T> getChildren()
    {
        return child;
    }

    @SuppressWarnings("unchecked")
    public void addChild(T node)
    {
        if (child == null)
            child = new ArrayList<T>();
        child.add(node);
        node.parent = (T)this;
    }

    /** Returns the index the node held, or -1. */
    public int removeChild(T node)
    {
        int index = child == null ? -1 : child.indexOf(node);
        if (index >= 0)
        {
            child.remove(index);
            node.parent = null;
        }
        return index;
    }

    @SuppressWarnings("unchecked")
    public void insertChilds(int index, List<T> nodes)
    {
        if (child == null)
            child = new ArrayList<T>();
        List<T> list = new ArrayList<T>(nodes);
        child.addAll(Math.max(0, Math.min(index, child.size())), list);
        for (T node : list)
            node.parent = (T)this;
    }

    @SuppressWarnings("unchecked")
    public void removeFromParent()
    {
        if (parent != null)
            parent.removeChild((T)this);
    }

    public Object getValueAt(int column)
    {
        return null;
    }

    public Icon getIcon()
    {
        return null;
    }
}
