// Stand-in for the host client's IP resource picker: a date and an address range (or a net with
// its mask) typed in, reported with "ok" / "cancel".
package seltevo.billing.module.admin.resource;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.common.client.BGButtonPanelOkCancel;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.module.common.BGControlPanelDate;
import seltevo.billing.module.common.IntTextField;

public class IPResourceSelectPanel extends JPanel
{
    private BGControlPanelDate date = new BGControlPanelDate();
    private JTextField ip1 = new JTextField(12);
    private JTextField ip2 = new JTextField(12);
    private JLabel ip2Label = new JLabel(" по ");
    private JLabel maskLabel = new JLabel(" маска ");
    private IntTextField mask = new IntTextField();
    private ActionListener listener;

    public IPResourceSelectPanel()
    {
        super(new FlowLayout(FlowLayout.LEFT));
        mask.setColumns(3);
        add(new JLabel("Дата: "));
        add(date);
        add(new JLabel(" IP с "));
        add(ip1);
        add(ip2Label);
        add(ip2);
        add(maskLabel);
        add(mask);
        BGButtonPanelOkCancel buttons = new BGButtonPanelOkCancel();
        buttons.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (listener != null)
                    listener.actionPerformed(e);
            }
        });
        add(buttons);
        setOnlyNets(false);
    }

    public void init(JFrame frame, String module, int mid)
    {
    }

    public void setActionListener(ActionListener listener)
    {
        this.listener = listener;
    }

    public void setOnlyNets(boolean onlyNets)
    {
        ip2Label.setVisible(!onlyNets);
        ip2.setVisible(!onlyNets);
        maskLabel.setVisible(onlyNets);
        mask.setVisible(onlyNets);
    }

    public Calendar getDate()
    {
        return TimeUtils.convertDateToCalendar(date.getDate());
    }

    public String[] getIPs()
    {
        String second = ip2.isVisible() && ip2.getText().trim().length() > 0 ? ip2.getText().trim() : ip1.getText().trim();
        return new String[]{ ip1.getText().trim(), second };
    }

    public int getMask2()
    {
        return (int)mask.getValue();
    }
}
