// Stand-in for the host client's combo box item: an id object shown by its title.
package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

public class ComboBoxItem
{
    private Object id;
    private String title;
    private Map<String, String> values = new HashMap<String, String>();

    public ComboBoxItem(Object id, String title)
    {
        this.id = id;
        this.title = title;
    }

    public Object getObject()
    {
        return id;
    }

    public void put(String key, String value)
    {
        values.put(key, value);
    }

    public String toString()
    {
        return title;
    }
}
