/*
 * Panel that lists each gate with the ports it holds and lets the user add, edit, release and
 * refresh those assignments. The table sits above a ContractPortEditor that stays hidden until the
 * newItem or editItem action, or a double click on a row, prepares and shows it. Pressing OK in
 * the editor runs stopEdit, which validates the input, sends updateGatePort and reloads the table
 * through setData; other button commands only hide the editor. All server calls go through the
 * panel context as GatePort requests.
 */
package ru.seltevo.bgbilling.modules.ipn.client.contract;

import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.Request;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.DataMap;
import ru.seltevo.common.model.Result;

public class ContractPortPanel extends BGUPanel
{
    /** модель таблицы */
    private BGTableModel<DataMap> model;

    /** таблица */
    private BGUTable table;

    /** раскладка панели */
    private CardLayout cardLayout = new CardLayout();

    /** редактор портов */
    private ContractPortEditor portEditor = new ContractPortEditor();

    protected void jbInit()
    {
        setLayout(cardLayout);

        // Rows are DataMaps. Besides the displayed gateName and ports keys, each row must carry
        // gateId, which editItem and deleteItem read.
        model = new BGTableModel<DataMap>("accounts")
        {
            protected void initColumns()
            {
                this.addColumn("Шлюз", -1, 150, -1, null, true);
                this.addColumn("Порты", -1, 150, 200, null, false);
            }

            @Override
            public Object getValue(DataMap val, int column)
            {
                Object result = null;

                switch (column)
                {
                    case 0:
                        result = val.get("gateName");
                        break;
                    case 1:
                        result = val.get("ports");
                        break;
                    default:
                        break;
                }
                return result;
            }
        };

        table = new BGUTable(model);
        // Single selection limits getSelectedRow to one row for the edit and release actions.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel vlanTablePanel = new JPanel(new GridBagLayout());
        JScrollPane jScrollPanel = new JScrollPane();
        jScrollPanel.setViewportView(table);
        this.portEditor.setMinimumSize(new Dimension(300, 500));
        vlanTablePanel.add(jScrollPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        vlanTablePanel.add(this.portEditor, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        this.portEditor.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Only the ok command saves; any other command from the button panel hides the
                // editor without sending anything.
                if (e.getActionCommand().equals("ok"))
                    stopEdit();
                else
                    portEditor.setVisible(false);
            }
        });

        this.portEditor.setBorder(new BGTitleBorder("Редактор"));
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click opens the selected row in the editor; single clicks only change
                // the selection.
                if (e.getClickCount() == 2)
                    editItem();
            }
        });
        this.portEditor.setVisible(false);
        this.add(vlanTablePanel, "view");
        cardLayout.show(this, "view");
    }

    private void stopEdit()
    {
        // сохраняем результат
        Request req = ((ClientContext) getContext()).newRequest("GatePort");
        req.setAttribute("operation", "updateGatePort");
        // In auto mode the request carries count, and in manual mode it carries ports; in both
        // cases nothing is sent when validation fails.
        if (portEditor.isAuto())
        {
            req.setAttribute("count", portEditor.getCount());
            // A count of zero or less shows an error and returns before the request goes out,
            // which leaves the editor open.
            if (portEditor.getCount() <= 0)
            {
                JOptionPane.showMessageDialog(this, "Введите количество портов от 1 и более", "Ошибка",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        else
        {
            req.setAttribute("ports", portEditor.getPorts());
            String str = portEditor.getPorts();

            // Accepts digits separated by commas: 5,7 and 5,7, pass, and so does 5,,7, while 5, 7
            // with a space, any letter or an empty string fails.
            if (!str.matches("^(\\d+,*)+$"))
            {
                JOptionPane.showMessageDialog(this, "Вводите порты через запятую", "Ошибка",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // The gate comes from the editor's combo, so a new assignment uses whatever gate the user
        // picked.
        req.setAttribute("gateId", portEditor.getGateId());
        // The editor is hidden only when the status check passes; on failure it stays open so the
        // input can be corrected.
        if (ClientUtils.checkStatus(((ClientContext) getContext()).getDocument(req)))
        {
            portEditor.setVisible(false);
        }
        // Reloads the table whatever the status was.
        setData();
    }

    protected void setData()
    {
        // загружаем список шлюзов с портами
        Request req = ((ClientContext) getContext()).newRequest("GatePort");
        req.setAttribute("operation", "getGatePortMaps");
        // A null result keeps the current rows.
        Result<DataMap> result = ((ClientContext) getContext()).getResponseResult(req, DataMap.class);
        if (result != null)
        {
            model.setData(result.getList());
        }
    }

    protected void initActions()
    {
        newAction("refresh", "Обновить", new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setData();
            }
        });
        final Container thiz = this;

        newAction("newItem", "Добавить", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // добавление портов
                portEditor.setCount(1);
                portEditor.setAuto(true);
                portEditor.setGateId(null);
                portEditor.setData();
                portEditor.setVisible(true);
            }
        });

        newAction("deleteItem", "Деактивировать", new ActionListener()
        {
            @SuppressWarnings("unchecked")
            public void actionPerformed(ActionEvent e)
            {
                Map<String, Object> gatePorts = (Map<String, Object>) model.getSelectedRow();
                if (gatePorts == null)
                {
                    JOptionPane.showMessageDialog(null, "Выберите запись для удаления!",
                        "Сообщение", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Only the Yes button, option 0, continues; No or closing the dialog aborts.
                if (JOptionPane.showConfirmDialog(null, "Освободить порты для данного шлюза ?",
                    "Сообщение", JOptionPane.YES_NO_OPTION) != 0)
                    return;

                // The release request is keyed only by gate id, and the table reloads only after a
                // successful status.
                int gateId = (Integer) gatePorts.get("gateId");
                Request req = ((ClientContext) getContext()).newRequest("GatePort");
                req.setAttribute("operation", "deleteGatePort");
                req.setAttribute("gateId", gateId);
                if (ClientUtils.checkStatus(((ClientContext) getContext()).getDocument(req)))
                {
                    setData();
                }
            }
        });

        newAction("editItem", "Редактировать", new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                editItem();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void editItem()
    {
        Map<String, Object> gatePorts = (Map<String, Object>) model.getSelectedRow();
        if (gatePorts != null)
        {
            int gateId = (Integer) gatePorts.get("gateId");
            portEditor.setCount(1);
            portEditor.setAuto(false);
            portEditor.setGateId(gateId);
            portEditor.setData();
            portEditor.setVisible(true);
        }
    }
}
