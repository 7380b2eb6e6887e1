// Stands in for the host client's tariff directory manager: one loaded directory per name,
// the class for a name taken from the module's tariff config.
package seltevo.billing.module.tariff.directory;

import java.util.HashMap;
import java.util.Map;

public class DirectoryManager
{
    private int mid;
    private Map<String, String> classes;
    private Map<String, Directory> dirs = new HashMap<String, Directory>();

    public DirectoryManager(int mid, Map<String, String> classes)
    {
        this.mid = mid;
        this.classes = classes;
    }

    public Directory getDirectory(String name)
    {
        Directory dir = dirs.get(name);
        if (dir == null && classes.get(name) != null)
        {
            try
            {
                dir = (Directory)Class.forName(classes.get(name)).getDeclaredConstructor().newInstance();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
            if (dir instanceof DefaultDirectory)
                ((DefaultDirectory)dir).init(mid);
            dirs.put(name, dir);
        }
        return dir;
    }
}
