/*
 * Form for assigning a gate's ports to a contract: a gate combo box, an auto checkbox, a
 * port-count field and a comma-separated port list, followed by OK and Cancel buttons. The auto
 * checkbox decides which input is active: when checked, the count is enabled and the port list is
 * greyed out; when unchecked, the reverse. Callers set gateId and then call setData, which loads
 * the gate's current ports into the text field and fills the combo either with all available gates
 * or with only the fixed gate. Listeners added through addActionListener receive the OK and Cancel
 * events, and the getters then read the entered values.
 */
package ru.seltevo.bgbilling.modules.ipn.client.contract;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGTitleBorder;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.Request;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.model.DataMap;
import ru.seltevo.common.model.Result;

public class ContractPortEditor extends BGUPanel
{
    /** Шлюзы */
    private BGComboBox gates = new BGComboBox();

    /** идентификатор шлюза, который нужно использовать по умолчанию */
    private Integer gateId = null;

    /** Кнопки ОК и Отмена */
    private BGButtonPanelOkCancel okCancel = null;

    /** Чекбокс использовать авто выбор порта */
    private JCheckBox auto = new JCheckBox();

    /** Список портов */
    private JTextField portField = new JTextField();

    /** Количество портов */
    IntTextField countField = new IntTextField();

    public ContractPortEditor()
    {
        build();
    }

    protected void jbInit()
    {
        setLayout(new GridBagLayout());

        // блок выбор шлюза  
        gates.setEditable(false);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("шлюз"), new GridBagConstraints(
            0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(5, 5, 0, 5), 0, 0));
        panel.add(gates, new GridBagConstraints(
            1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(5, 5, 0, 5), 0, 0));
        add(panel, new GridBagConstraints(
            0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 0, 5), 0, 0));

        // чекбокс выбор автоматический или ручной выбор порта
        panel = new JPanel(new GridBagLayout());
        // Auto mode is the starting state; the adjust call at the end of jbInit applies its
        // enabled state and colors.
        auto.setSelected(true);
        panel.add(auto, new GridBagConstraints(
            0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
        panel.add(new JLabel("авто"), new GridBagConstraints(
            1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 5), 0, 0));


        // блок выбор количества портов
        JPanel countPanel = new JPanel(new GridBagLayout());
        BGTitleBorder countBorder = new BGTitleBorder("кол-во портов");
        countBorder.setTitleColor(new Color(150, 150, 150));
        countPanel.setBorder(countBorder);
        countBorder.setTitleJustification(0);

        countField.setEnabled(true);
        countField.setEditable(true);
        countField.setValue(1L);
        countPanel.add(countField, new GridBagConstraints(
            0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
        countPanel.add(new JPanel(), new GridBagConstraints(
            0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
        countPanel.setMinimumSize(new Dimension(120, 100));
        // The width is pinned to 120 while the height stays as the layout computed it, so the
        // count block keeps a fixed width in the row.
        countPanel.setPreferredSize(new Dimension(120, (int) countPanel.getPreferredSize().getHeight()));

        panel.add(countPanel, new GridBagConstraints(
            2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));


        // блок выбор портов 
        JPanel portPanel = new JPanel(new GridBagLayout());
        BGTitleBorder portBorder = new BGTitleBorder("порты");
        portBorder.setTitleColor(new Color(150, 150, 150));
        portPanel.setBorder(portBorder);

        portField.setEnabled(true);
        portField.setEditable(true);
        portField.setMinimumSize(new Dimension(100, 100));
        // The port field takes the count field's preferred height so both inputs line up in the
        // same row.
        portField.setPreferredSize(new Dimension(100, (int) countField.getPreferredSize().getHeight()));
        portPanel.add(portField, new GridBagConstraints(
            0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));

        panel.add(portPanel, new GridBagConstraints(
            3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

        // An empty filler with horizontal weight 1 in the last column takes the spare width, which
        // keeps the count and port blocks packed to the left.
        panel.add(new JPanel(), new GridBagConstraints(
            4, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

        add(panel, new GridBagConstraints(
            0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
            new Insets(0, 5, 0, 5), 0, 0));


        // добавляем кнопки Ок и Отмена
        okCancel = new BGButtonPanelOkCancel();
        add(okCancel, new GridBagConstraints(
            0, 2, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
            new Insets(0, 5, 0, 5), 0, 0));

        // A local class, so that it can reach the border and panel locals. adjust switches which
        // input is live: a grey 150,150,150 title marks the disabled block and black marks the
        // active one.
        class AutoChangeListener implements ChangeListener
        {
            public void stateChanged(ChangeEvent e)
            {
                adjust();
            }

            public void adjust()
            {
                if (auto.isSelected())
                {
                    countBorder.setTitleColor(new Color(0, 0, 0));
                    countField.setEditable(true);
                    countField.setEnabled(true);
                    portBorder.setTitleColor(new Color(150, 150, 150));
                    portField.setEditable(false);
                    portField.setEnabled(false);
                    // Border title colors are only drawn on paint, so both panels are repainted to
                    // show the change.
                    countPanel.repaint();
                    portPanel.repaint();
                }
                else
                {
                    countBorder.setTitleColor(new Color(150, 150, 150));
                    countField.setEditable(false);
                    countField.setEnabled(false);
                    portBorder.setTitleColor(new Color(0, 0, 0));
                    portField.setEditable(true);
                    portField.setEnabled(true);
                    countPanel.repaint();
                    portPanel.repaint();
                }
            }
        }
        // The listener runs on each checkbox state change, including changes made from code
        // through setAuto.
        auto.addChangeListener(new AutoChangeListener());
        // Called once directly so that the initial enabled state and colors match the checkbox
        // before any change event arrives.
        new AutoChangeListener().adjust();
    }

    @SuppressWarnings("unchecked")
    protected void setData()
    {
        // устанавливаем выбранные порты
        Request req = ((ClientContext) getContext()).newRequest("GatePort");
        req.setAttribute("operation", "getGatePortMap");
        req.setAttribute("gateId", gateId);
        DataMap result = (DataMap) ((ClientContext) getContext()).getResponse(req, DataMap.class);
        String ports = "";
        List<Integer> portList = (List<Integer>) result.get("ports");
        if (portList != null)
        {
            // The ports are joined with commas, and a separator is added only once ports already
            // holds text, so a list of 3, 5 and 7 becomes 3,5,7 with no leading comma. A missing
            // list leaves the field empty.
            for (Integer p : portList)
            {
                if (!Utils.isEmptyString(ports))
                    ports += ",";
                ports += p;
            }
        }
        portField.setText(ports);

        // устанавливаем список шлюзов
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        if (gateId == null)
        {
            gates.setEnabled(true);

            // устанавливает список доступных шлюзов 
            req = ((ClientContext) getContext()).newRequest("GatePort");
            req.setAttribute("operation", "getAvailableGates");
            Result<DataMap> resultGates = ((ClientContext) getContext()).getResponseResult(req, DataMap.class);
            List<DataMap> list = resultGates.getList();
            for (DataMap gate : list)
            {
                // Each item stores the gate's gid as its object and gateName as its label;
                // getGateId casts that object back to Integer.
                ComboBoxItem comboBoxItem = new ComboBoxItem(gate.get("gid"), (String) gate.get("gateName"));
                model.addElement(comboBoxItem);
            }
        }
        else
        {
            req = ((ClientContext) getContext()).newRequest("GatePort");
            req.setAttribute("operation", "getGate");
            req.setAttribute("gateId", gateId);
            DataMap gate = (DataMap) ((ClientContext) getContext()).getResponse(req, DataMap.class);
            // With a fixed gate the combo is disabled, so its single item cannot be replaced by
            // another choice.
            gates.setEnabled(false);
            ComboBoxItem comboBoxItem = new ComboBoxItem(gate.get("gid"), (String) gate.get("gateName"));
            model.addElement(comboBoxItem);
        }
        gates.setModel(model);
    }

    public Integer getGateId()
    {
        // Returns the id stored in the selected combo item, or null when nothing is selected, for
        // example when the list of available gates came back empty.
        return gates.getSelectedItem() != null ? (Integer) ((ComboBoxItem) gates.getSelectedItem()).getObject() : null;
    }

    public void setGateId(Integer gateId)
    {
        this.gateId = gateId;
    }

    public void addActionListener(ActionListener actionListener)
    {
        // okCancel is created in jbInit, so listeners can be attached only after jbInit has run.
        okCancel.addActionListener(actionListener);
    }

    public boolean isAuto()
    {
        return auto.isSelected();
    }

    public void setAuto(boolean auto)
    {
        // Changing the checkbox here also runs adjust through the change listener, so the inputs
        // switch state as well.
        this.auto.setSelected(auto);
    }

    public String getPorts()
    {
        // Returns the raw text as typed; the format is checked by ContractPortPanel.stopEdit, not
        // here.
        return portField.getText();
    }

    public int getCount()
    {
        return (int) countField.getValue();
    }

    public void setCount(int count)
    {
        this.countField.setValue(count);
    }
}
