// Stand-in for the host client's integer field: digits only, within optional bounds.
package seltevo.billing.module.common;

import javax.swing.JTextField;

public class IntTextField extends JTextField
{
    private long minValue = Long.MIN_VALUE;
    private long maxValue = Long.MAX_VALUE;
    private int radix = 10;

    public IntTextField()
    {
        super(5);
    }

    public long getValue()
    {
        long value;
        try
        {
            value = Long.parseLong(getText().trim(), radix);
        }
        catch (NumberFormatException e)
        {
            value = 0;
        }
        return Math.max(minValue, Math.min(maxValue, value));
    }

    public void setValue(long value)
    {
        setText(Long.toString(value, radix));
    }

    public void setMinValue(long minValue)
    {
        this.minValue = minValue;
    }

    public void setMaxValue(long maxValue)
    {
        this.maxValue = maxValue;
    }

    public void setRadix(int radix)
    {
        this.radix = radix;
    }
}
