// Stands in for the host client's tariff config of one module: the node types the module adds to
// the tariff editor and its directories, read from the module's resource tariff_<module>.properties
// (<type>.client=class, <type>.title=title, directory.<name>=class).
package seltevo.billing.module.tariff;

import seltevo.billing.module.tariff.directory.DirectoryManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ModuleTariffConfig
{
    private String module;
    private Properties props = new Properties();
    private DirectoryManager dirManager;

    public ModuleTariffConfig(String module, int mid)
    {
        this.module = module;
        try (InputStream in = ModuleTariffConfig.class.getResourceAsStream("/tariff_" + module + ".properties"))
        {
            if (in != null)
                props.load(new InputStreamReader(in, "UTF-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Map<String, String> dirs = new HashMap<String, String>();
        for (String key : props.stringPropertyNames())
        {
            if (key.startsWith("directory."))
                dirs.put(key.substring(10), props.getProperty(key));
        }
        dirManager = new DirectoryManager(mid, dirs);
    }

    public DirectoryManager getDirManager()
    {
        return dirManager;
    }

    public List<String> getTypes()
    {
        List<String> types = new ArrayList<String>();
        for (String key : props.stringPropertyNames())
        {
            if (key.endsWith(".client"))
                types.add(key.substring(0, key.length() - 7));
        }
        return types;
    }

    public String getTypeTitle(String type)
    {
        return props.getProperty(type + ".title", type);
    }

    public DefaultTariffTreeNode newNode(String type)
    {
        String className = "root".equals(type) ? "seltevo.billing.module.services." + module + ".MainTariffTreeNode"
            : props.getProperty(type + ".client");
        try
        {
            return (DefaultTariffTreeNode)Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Нет класса узла тарифа " + type + ": " + className, e);
        }
    }
}
