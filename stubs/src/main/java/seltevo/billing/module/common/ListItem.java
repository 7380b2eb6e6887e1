// Stand-in for the host client's list item: a title with named attributes.
package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

public class ListItem
{
    private String text;
    private boolean selected;
    private Map<String, Object> attributes = new HashMap<String, Object>();

    public ListItem(String text)
    {
        this.text = text;
    }

    public void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }

    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public String getText()
    {
        return text;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public String toString()
    {
        return text;
    }
}
