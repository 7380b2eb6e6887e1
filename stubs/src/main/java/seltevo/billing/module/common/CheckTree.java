// Stand-in for the host client's tree with check boxes; the codes are the "id" attributes of the
// checked nodes (group nodes with id "0" are never listed).
package seltevo.billing.module.common;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class CheckTree extends JTree
{
    public CheckTree(ModTreeNode root)
    {
        super(new DefaultTreeModel(root));
        setCellRenderer(new TreeCellRenderer()
        {
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus)
            {
                ModTreeNode node = (ModTreeNode)value;
                JCheckBox box = new JCheckBox(node.toString(), node.isChecked());
                box.setEnabled(node.isEn());
                box.setOpaque(false);
                return box;
            }
        });
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path != null)
                {
                    ModTreeNode node = (ModTreeNode)path.getLastPathComponent();
                    if (node.isEn())
                        setChecked(node, !node.isChecked());
                    repaint();
                }
            }
        });
    }

    public void setTreeTopNode(ModTreeNode root)
    {
        ((DefaultTreeModel)getModel()).setRoot(root);
        ((DefaultTreeModel)getModel()).reload();
    }

    public void expandPath(TreePath path)
    {
        ((DefaultTreeModel)getModel()).reload();
        super.expandPath(path);
    }

    private void setChecked(ModTreeNode node, boolean checked)
    {
        node.setChecked(checked);
        for (int i = 0; i < node.getChildCount(); i++)
            setChecked((ModTreeNode)node.getChildAt(i), checked);
    }

    public String getCodes()
    {
        StringBuilder sb = new StringBuilder();
        Enumeration<?> e = ((ModTreeNode)getModel().getRoot()).preorderEnumeration();
        while (e.hasMoreElements())
        {
            ModTreeNode node = (ModTreeNode)e.nextElement();
            String id = node.getAttribute("id");
            if (node.isChecked() && id != null && !"0".equals(id))
            {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(id);
            }
        }
        return sb.toString();
    }

    public void setCodes(String codes)
    {
        Set<String> set = new HashSet<String>();
        if (codes != null)
        {
            for (String code : codes.split(","))
                set.add(code.trim());
        }
        Enumeration<?> e = ((ModTreeNode)getModel().getRoot()).preorderEnumeration();
        while (e.hasMoreElements())
        {
            ModTreeNode node = (ModTreeNode)e.nextElement();
            node.setChecked(set.contains(node.getAttribute("id")));
        }
        repaint();
    }
}
