// Stand-in for the host client's date field (text "dd.MM.yyyy"; empty means no date).
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class BGControlPanelDate extends JPanel
{
    protected JTextField field = new JTextField(10);

    public BGControlPanelDate()
    {
        super(new BorderLayout());
        add(field, BorderLayout.CENTER);
        field.setMinimumSize(field.getPreferredSize());
    }

    public void setDateCalendar(Calendar date)
    {
        field.setText(date == null ? "" : new SimpleDateFormat("dd.MM.yyyy").format(date.getTime()));
    }

    public String getDateString()
    {
        return getDate() == null ? null : field.getText().trim();
    }

    public Date getDate()
    {
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            format.setLenient(false);
            return format.parse(field.getText().trim());
        }
        catch (ParseException e)
        {
            return null;
        }
    }
}
