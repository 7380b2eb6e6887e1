// Stand-in for the host client's period fields (two "dd.MM.yyyy" dates, either may be empty);
// a changed date is reported as property "date1" / "date2".
package seltevo.billing.module.common;

import java.awt.FlowLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class BGControlPanelPeriod extends JPanel
{
    private BGControlPanelDate date1 = new BGControlPanelDate();
    private BGControlPanelDate date2 = new BGControlPanelDate();

    public BGControlPanelPeriod()
    {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        add(new JLabel("с"));
        add(date1);
        add(new JLabel("по"));
        add(date2);
        watch(date1, "date1");
        watch(date2, "date2");
    }

    private void watch(final BGControlPanelDate date, final String property)
    {
        date.field.addFocusListener(new FocusAdapter()
        {
            String old;

            public void focusGained(FocusEvent e)
            {
                old = date.field.getText();
            }

            public void focusLost(FocusEvent e)
            {
                firePropertyChange(property, old, date.field.getText());
            }
        });
    }

    public void setDateCalendar1(Calendar date)
    {
        date1.setDateCalendar(date);
    }

    public void setDateString1(String date)
    {
        date1.field.setText(date == null ? "" : date);
    }

    public void setDateString2(String date)
    {
        date2.field.setText(date == null ? "" : date);
    }

    public String getDateString1()
    {
        return date1.getDate() == null ? "" : date1.getDateString();
    }

    public String getDateString2()
    {
        return date2.getDate() == null ? "" : date2.getDateString();
    }

    public Date getDate1()
    {
        return date1.getDate();
    }

    public Date getDate2()
    {
        return date2.getDate();
    }
}
