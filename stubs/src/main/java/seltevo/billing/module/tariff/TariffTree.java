// Stands in for the host client's tariff editor: one module's tariff tree, nodes added by the
// types of the module's tariff config, and the editor of the selected node ("Применить" keeps its data).
package seltevo.billing.module.tariff;

import seltevo.billing.module.common.ComboBoxItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class TariffTree
    extends JPanel
{
    private ModuleTariffConfig config;
    private DefaultTariffTreeNode root;
    private DefaultTreeModel model;
    private JTree tree;
    private JPanel editorHolder = new JPanel(new BorderLayout());
    private JComboBox typeCombo = new JComboBox();
    private DefaultTariffTreeNode current = null;
    private int nextId = 1;

    public TariffTree(ModuleTariffConfig config, String moduleTitle)
    {
        super(new BorderLayout());
        this.config = config;
        root = config.newNode("root");
        root.init(0, 0, "root", this, config, null, null);
        ((ModuleRootTariffTreeNode)root).setModuleTitle(moduleTitle);
        model = new DefaultTreeModel(root);
        tree = new JTree(model);
        tree.setCellRenderer(new TreeCellRenderer()
        {
            public Component getTreeCellRendererComponent(JTree t, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focus)
            {
                return ((TariffTreeNode)value).getView();
            }
        });
        tree.addTreeSelectionListener(new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                TreePath path = e.getNewLeadSelectionPath();
                showEditor(path == null ? null : (DefaultTariffTreeNode)path.getLastPathComponent());
            }
        });
        for (String type : config.getTypes())
            typeCombo.addItem(new ComboBoxItem(type, config.getTypeTitle(type)));

        JButton add = new JButton("Добавить");
        add.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                addNode(((ComboBoxItem)typeCombo.getSelectedItem()).getObject().toString());
            }
        });
        JButton apply = new JButton("Применить");
        apply.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                apply();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(typeCombo);
        buttons.add(add);
        buttons.add(apply);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), editorHolder);
        split.setDividerLocation(300);
        add(buttons, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
    }

    private void addNode(String type)
    {
        DefaultTariffTreeNode parent = current == null ? root : current;
        DefaultTariffTreeNode node = config.newNode(type);
        node.init(nextId++, 0, type, this, config, parent, null);
        model.insertNodeInto(node, parent, parent.getChildCount());
        tree.setSelectionPath(new TreePath(node.getPath()));
    }

    private void apply()
    {
        if (current != null)
        {
            current.saveData();
            model.nodeChanged(current);
        }
    }

    private void showEditor(DefaultTariffTreeNode node)
    {
        current = node;
        editorHolder.removeAll();
        if (node != null)
        {
            JPanel editor = node.getEditorPanel();
            node.loadData();
            editorHolder.add(editor, BorderLayout.CENTER);
        }
        editorHolder.revalidate();
        editorHolder.repaint();
    }
}
