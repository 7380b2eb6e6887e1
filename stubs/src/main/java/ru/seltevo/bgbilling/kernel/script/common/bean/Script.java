// Stand-in for the host's script bean: the text of a BeanShell script.
package ru.seltevo.bgbilling.kernel.script.common.bean;

public class Script
{
    private String script;

    public String getScript()
    {
        return script;
    }

    public void setScript( String script )
    {
        this.script = script;
    }
}
