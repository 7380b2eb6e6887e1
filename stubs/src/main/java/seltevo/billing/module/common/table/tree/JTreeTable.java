// Stand-in for the host client's tree table: a JTable over a TreeTableModel, the first column
// indented by depth with the node's icon.
package seltevo.billing.module.common.table.tree;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class JTreeTable extends JTable
{
    private TreeTableModel<?> treeModel;

    public JTreeTable(TreeTableModel<?> model)
    {
        super(model);
        treeModel = model;
        model.setTreeTable(this);
        getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer()
        {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus,
                                                           int row, int column)
            {
                JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, selected, focus, row, column);
                label.setIcon(treeModel.getNode(row).getIcon());
                label.setBorder(BorderFactory.createEmptyBorder(0, 16 * treeModel.getDepth(row), 0, 0));
                return label;
            }
        });
    }

    /** The menu pops up on the table; with selectRow the row under the pointer is selected first. */
    public void addPopupMenu(JPopupMenu menu, final boolean selectRow)
    {
        setComponentPopupMenu(menu);
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                int row = rowAtPoint(e.getPoint());
                if (selectRow && e.isPopupTrigger() && row >= 0 && !isRowSelected(row))
                    setRowSelectionInterval(row, row);
            }
        });
    }
}
