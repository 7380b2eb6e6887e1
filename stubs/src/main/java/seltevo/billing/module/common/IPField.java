// Stand-in for the host client's IPv4 address field.
package seltevo.billing.module.common;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import seltevo.billing.common.IPUtils;

public class IPField extends JTextField implements FocusListener
{
    public IPField()
    {
        super(10);
        addFocusListener(this);
    }

    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    public String getIP()
    {
        return getText().trim();
    }

    public void setIP(String ip)
    {
        setText(ip);
    }

    public long getIPValue()
    {
        return IPUtils.convertStringIPtoLong(getIP(), 0);
    }

    public void setIPValue(long value)
    {
        setText(IPUtils.convertLongIpToString(value));
    }

    public void focusGained(FocusEvent e)
    {
    }

    public void focusLost(FocusEvent e)
    {
    }
}
