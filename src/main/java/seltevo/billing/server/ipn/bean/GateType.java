/*
 * Holds one gate type's stored fields and exposes its config text as settings. getConfigSetup
 * parses config once, as newline-separated entries, into a cached DefaultSetup. getRuleEditor,
 * getGateManager, getGateFactory and getConfigOption each read one key from that cache, passing
 * null as the default.
 */
package seltevo.billing.server.ipn.bean;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.ListItem;

public class GateType
        implements ListItem
{

    private int id;
    private String title;
    private String comment;
    private String config;
    private String rule;
    private String script;
    private Preferences setup;

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getConfig()
    {
        return config;
    }

    public void setConfig(String config)
    {
        this.config = config;
    }

    public String getRuleEditor()
    {
        return getConfigSetup().get("user_rule.editor.class", null);
    }

    public String getGateManager()
    {
        return getConfigSetup().get("gate_manager.class", null);
    }

    public String getGateFactory()
    {
        return getConfigSetup().get("gate_factory.class", null);
    }

    public String getConfigOption(String key)
    {
        return getConfigSetup().get(key, null);
    }

    public Preferences getConfigSetup()
    {
        // The parsed settings are built on the first read and setConfig does not clear them.
        // Config must therefore be set before any of the config getters is called.
        if (setup == null)
            setup = new DefaultSetup(config, "\n");
        return setup;
    }

    public String getRule()
    {
        return rule;
    }

    public void setRule(String rule)
    {
        this.rule = rule;
    }

    public String getScript()
    {
        return script;
    }

    public void setScript(String script)
    {
        this.script = script;
    }
}
