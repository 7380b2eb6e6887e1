// Stand-in for the host client's month choice; the date string is the month's first day.
package seltevo.billing.module.common;

import java.awt.FlowLayout;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import seltevo.billing.common.TimeUtils;

public class BGControlPanelMonth extends JPanel
{
    private JComboBox<String> month = new JComboBox<String>(TimeUtils.monthNames);
    private JSpinner year;

    public BGControlPanelMonth()
    {
        super(new FlowLayout(FlowLayout.LEFT, 2, 0));
        Calendar now = new GregorianCalendar();
        year = new JSpinner(new SpinnerNumberModel(now.get(Calendar.YEAR), 1990, 2100, 1));
        year.setEditor(new JSpinner.NumberEditor(year, "#"));
        month.setSelectedIndex(now.get(Calendar.MONTH));
        add(month);
        add(year);
    }

    public String getDateString()
    {
        return String.format("01.%02d.%d", month.getSelectedIndex() + 1, (Integer)year.getValue());
    }
}
