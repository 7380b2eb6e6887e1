/*
 * Builds a gate configuration tab with a hidden filter panel, a tree table of gates and a lower
 * card panel that shows the gate editor, the port monitor or the contract monitor for the selected
 * gate. setData refreshes the filter, sends a "GateInfo" request with the filter's parameters and
 * hands the reply to setDocument, which loads the model's "table/data" element into the tree. The
 * editor's "ok" action, a successful paste and every delete all reload through setData. Cut and
 * paste share cutIdList: cut fills it from the selected rows, and paste sends a "move" request to
 * the selected gate. newParentId is passed to model.load on each reload; newItem sets it, and
 * editItem and deleteItem clear it.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.tree.JTreeTable;
import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.modules.ipn.client.ContractMonitorPanel;
import ru.seltevo.bgbilling.modules.ipn.client.PortMonitorPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Панель для настройки шлюзов
 */
public class IPNServiceConfigGates extends ServiceConfigTabbedPanel {
    /**
     * Card names in editorPanel; PORT_MODE and CONTRACT_MODE also equal the popup action commands
     * "ports" and "contracts", so the listener's equals checks depend on the two matching.
     */
    private static String EDIT_MODE = "edit";
    private static String PORT_MODE = "ports";
    private static String CONTRACT_MODE = "contracts";

    GateTreeTableModel<GateTreeTableNode> model = new GateTreeTableModel<GateTreeTableNode>();
    private JTreeTable tree = new JTreeTable(model);

    private GateFilterPanel gateFilter = null;
    private JPanel editorPanel = new JPanel();
    private GateEditor gateEditor = new GateEditor();
    /**
     * Parent id chosen by the last newItem call, or null. It is passed to model.load on every
     * reload, so it is reset wherever a new-gate edit no longer applies.
     */
    private String newParentId = null;
    /**
     * Gate ids collected by "Вырезать". They stay across reloads until a paste succeeds or the
     * next cut replaces them.
     */
    private List<Integer> cutIdList = new ArrayList<Integer>();

    private PortMonitorPanel portPanel = new PortMonitorPanel();
    private ContractMonitorPanel contractPanel = new ContractMonitorPanel();

    public IPNServiceConfigGates() {
        // A failure in jbInit is only printed, so the constructor goes on and the listeners below
        // are attached to whatever layout was built.
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        gateEditor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the "ok" command reloads the tree; any other command just hides the editor.
                if (e.getActionCommand().equals("ok"))
                    setData();
                editorPanel.setVisible(false);
            }
        });
        // The card panel stays hidden until a popup item, editItem or newItem picks a card and
        // shows it.
        editorPanel.setVisible(false);

        portPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editorPanel.setVisible(false);
            }
        });

        contractPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editorPanel.setVisible(false);
            }
        });

        ((GateTreeTableNode) model.getRoot()).setHost("Шлюзы");
    }

    private void jbInit() throws Exception {
        this.setLayout(new GridBagLayout());
        gateFilter = new GateFilterPanel(this);

        //Обработка щелчков по строке
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                table_mouseClicked(e);
            }
        });
        tree.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0) && (e.getKeyCode() == KeyEvent.VK_I)) {
                    String id = model.getSelectedId(IPNServiceConfigGates.this, "Выберите шлюз");
                    if (id == null)
                        return;
                    JOptionPane.showMessageDialog(IPNServiceConfigGates.this, "Код = " + id, "Код шлюза",
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });

        //Фильтр
        final JToggleButton filterButton = new JToggleButton();
        // Starts unselected, matching gateFilter.setVisible(false) at the end of jbInit, so the
        // button and the filter stay in step.
        filterButton.setSelected(false);
        filterButton.setText("Фильтр");
        filterButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                gateFilter.setVisible(filterButton.isSelected());
            }
        });
        gateFilter.setBorder(new BGTitleBorder("Фильтр"));

        editorPanel.setLayout(new CardLayout());
        editorPanel.add(gateEditor, EDIT_MODE);
        editorPanel.add(portPanel, PORT_MODE);
        editorPanel.add(contractPanel, CONTRACT_MODE);
        ((CardLayout) editorPanel.getLayout()).show(editorPanel, PORT_MODE);

        this.add(gateFilter, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        this.add(filterButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        this.add(new JScrollPane(tree), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        // weighty 0 here and 1.0 on the tree's scroll pane, so the tree takes all spare height.
        this.add(editorPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        JPopupMenu menu = new JPopupMenu();
        final Component thiz = this;
        ActionListener al = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if ("cutItem".equals(e.getActionCommand())) {
                    // Cut replaces the earlier list rather than adding to it.
                    cutIdList.clear();
                    List<GateTreeTableNode> nodes = model.getSelectedNodes();
                    for (GateTreeTableNode n : nodes) {
                        cutIdList.add(Integer.valueOf(n.id));
                    }
                } else if ("insertItem".equals(e.getActionCommand())) {
                    // The no-argument getSelectedId gives no prompt; with no row selected the
                    // paste target becomes "0".
                    String id = model.getSelectedId();
                    if (id == null)
                        id = "0";
                    Request request = new Request();
                    request.setModule("ipn");
                    request.setAction("UpdateGate");
                    request.setAttribute("update", "move");
                    request.setAttribute("ids", Utils.listToString(cutIdList));
                    request.setAttribute("id", id);
                    request.setModuleID(mid);

                    // Only on success are the cut ids cleared and the tree reloaded; on failure
                    // the list is kept, so the same paste can be retried.
                    if (ClientUtils.checkStatus(IPNServiceConfigGates.this,
                            IPNServiceConfigGates.this.getDocument(request))) {
                        cutIdList.clear();
                        setData();
                    }
                } else if (PORT_MODE.equals(e.getActionCommand())) {
                    String id = model.getSelectedId(thiz, "Выберите строку ");

                    if (id == null)
                        return;
                    // The monitor gets the id as an Integer, loads its data, and only then is its
                    // card shown.
                    portPanel.setGateId(Integer.valueOf(id));
                    portPanel.setData();
                    ((CardLayout) editorPanel.getLayout()).show(editorPanel, PORT_MODE);
                    editorPanel.setVisible(true);
                } else if (CONTRACT_MODE.equals(e.getActionCommand())) {
                    String id = model.getSelectedId(thiz, "Выберите строку ");

                    if (id == null)
                        return;
                    contractPanel.setGateId(Integer.valueOf(id));
                    contractPanel.setData();
                    ((CardLayout) editorPanel.getLayout()).show(editorPanel, CONTRACT_MODE);
                    editorPanel.setVisible(true);
                }
            }
        };
        JMenuItem cutItem = new JMenuItem("Вырезать");
        cutItem.setActionCommand("cutItem");
        cutItem.addActionListener(al);
        JMenuItem insertItem = new JMenuItem("Вставить");
        insertItem.setActionCommand("insertItem");
        insertItem.addActionListener(al);
        JMenuItem portItem = new JMenuItem("Мониторинг портов");
        portItem.setActionCommand("ports");
        portItem.addActionListener(al);
        JMenuItem contractItem = new JMenuItem("Договоры");
        contractItem.setActionCommand("contracts");
        contractItem.addActionListener(al);
        menu.add(cutItem);
        menu.add(insertItem);
        menu.add(portItem);
        menu.add(contractItem);
        tree.addPopupMenu(menu, true);

        // Hidden here after it has been placed in row 0 of the layout; the toggle button shows it
        // again.
        gateFilter.setVisible(false);
    }

    /**
     * Обновить содержимое панели
     */
    public void setData() {
        // The filter is refreshed before addFilterParams copies its current values into the
        // request.
        gateFilter.setData();
        Request request = new Request();
        request.setModule("ipn");
        request.setAction("GateInfo");
        request.setModuleID(mid);
        gateFilter.addFilterParams(request);
        setDocument(getDocument(request));
    }

    public void setDocument(Document doc) {
        // On an error status the method returns at once, so the model and the tree keep their
        // earlier contents.
        if (!ClientUtils.checkStatus(this, doc))
            return;
        model.load(XMLUtils.getElement((Node) XMLUtils.getNode(doc, "table"), "data"), newParentId, true);
        // updateUI redraws the tree table after the model has been reloaded.
        tree.updateUI();
    }

    /**
     * Редактирование выбранной в данный момент строки
     */
    public void editItem() {
        // Stores the selection in the inherited id field, which deleteItem also overwrites.
        id = model.getSelectedId(this, "Выберите строку для редактирования");
        if (id == null)
            return;

        // Cleared so the next reload does not pass the parent left by an earlier newItem.
        newParentId = null;
        // The editor is initialised again on every edit with the current frame and mid before its
        // id is set and its data loaded.
        gateEditor.init(parentFrame, "ipn", mid);
        gateEditor.setID(id);
        gateEditor.setData();
        ((CardLayout) editorPanel.getLayout()).show(editorPanel, EDIT_MODE);
        editorPanel.setVisible(true);

    }

    /**
     * Удаление выбранной  строки
     */
    public void deleteItem() {
        id = model.getSelectedId(this, "Выберите строку для удаления");
        if (id == null)
            return;

        // Only a Yes answer sends the delete; No or closing the dialog leaves everything as it
        // was.
        if (JOptionPane.showConfirmDialog(this, "Удалить шлюз?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            Request request = new Request();
            request.setModule("ipn");
            request.setModuleID(mid);
            request.setAction("DeleteGate");
            request.setAttribute("id", id);
            // The result of checkStatus is not used, so the editor is hidden and the tree reloaded
            // even when the server reports an error.
            ClientUtils.checkStatus(parentFrame, getDocument(request));
            newParentId = null;
            editorPanel.setVisible(false);
            setData();
        }
    }

    /**
     * Добавление новой строки
     */
    public void newItem() {
        // Unlike editItem, there is no prompt: with no selection the parent id is null and the new
        // gate is opened with a null parent.
        newParentId = model.getSelectedId();

        gateEditor.init(parentFrame, "ipn", mid);
        // The id "new" is passed to the editor in place of a real gate id.
        gateEditor.setID("new");
        gateEditor.setParentId(newParentId);
        gateEditor.setData();
        ((CardLayout) editorPanel.getLayout()).show(editorPanel, EDIT_MODE);
        editorPanel.setVisible(true);
    }

    public void init(JFrame frame, String module, int mid) {
        super.init(frame, module, mid);
        // The editor and the filter get the same frame, module and mid as this panel.
        gateEditor.init(frame, module, mid);
        gateFilter.init(frame, module, mid);
    }
}
