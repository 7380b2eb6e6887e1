// Stand-in for the host client's tree node with attributes, text, icon and a checked flag.
package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

public class ModTreeNode extends DefaultMutableTreeNode
{
    private Map<String, String> attributes = new HashMap<String, String>();
    private String text = "";
    private String icon;
    private boolean en = true;
    private boolean checked = false;

    public void setAttribute(String name, String value)
    {
        attributes.put(name, value);
    }

    public String getAttribute(String name)
    {
        return attributes.get(name);
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public void setEn(boolean en)
    {
        this.en = en;
    }

    public boolean isEn()
    {
        return en;
    }

    public boolean isChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    public String toString()
    {
        return text;
    }
}
