// Stand-in for the billing kernel's cache of tariff trees: a tree is built once per tree id
// until the cache is cleared.
package seltevo.billing.server.tariff;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class TariffTreesCache
{
    private static final TariffTreesCache cache = new TariffTreesCache();

    private Map<Integer, TariffModuleTree> trees = new HashMap<Integer, TariffModuleTree>();

    public static TariffTreesCache getCache()
    {
        return cache;
    }

    public synchronized TariffModuleTree getTree( Connection con, int treeId, String module )
        throws SQLException
    {
        TariffModuleTree tree = trees.get( treeId );
        if( tree == null )
        {
            tree = new TariffModuleTree( con, treeId, module );
            trees.put( treeId, tree );
        }
        return tree;
    }

    public synchronized void clearCache()
    {
        trees.clear();
    }
}
