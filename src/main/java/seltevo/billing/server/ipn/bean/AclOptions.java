/*
 * Builds ACL option beans from the preference groups under the "acl." prefix, where each group key
 * is the ACL id and its values hold the name and position limits. Both public loaders pass every
 * group through getAclOption, which fills in defaults and drops invalid groups. One loader returns
 * the beans keyed by id, the other as a list sorted by name. The openRulesFrom and commands
 * collections are left empty by this code.
 */
package seltevo.billing.server.ipn.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class AclOptions
{
    public int id;
    public String name;
    public int fromPos;
    public int onContact;
    public int toPos;

    public Map<Integer, Set<Integer>> openRulesFrom = new HashMap<Integer, Set<Integer>>();

    public List<String> commands = new ArrayList<String>();

    public static Map<Integer, AclOptions> getAclMapById( Preferences defaultSetup )
    {
        Map<String, Map<String, String>> aclOptions = defaultSetup.parseObjectsNoOrder( "acl." );
        AclOptions options;
        Map<Integer, AclOptions> aclMap = new HashMap<Integer, AclOptions>();
        for (Map.Entry<String, Map<String, String>> me : aclOptions.entrySet())
        {
            // The group key becomes the id; a key that Utils.parseInt turns into 0 or below is
            // rejected by getAclOption.
            int id = Utils.parseInt( me.getKey(), 0 );
            Map<String, String> params = me.getValue();
            options = getAclOption( id, params );
            if ( options != null )
                aclMap.put( id, options );
        }
        return aclMap;
    }

    /**
     * Возвращает параметры ACL или null, если код или имя не заданы.
     */
    private static AclOptions getAclOption( int id, Map<String, String> params )
    {
        AclOptions options = new AclOptions();
        options.id = id;
        options.name = params.get( "name" );
        // Defaults apply when a key is absent: from.pos gives 100, to.pos gives 10000000, and
        // on.contract (stored in onContact) gives 100.
        options.fromPos = Utils.parseInt( params.get( "from.pos" ), 100 );
        options.toPos = Utils.parseInt( params.get( "to.pos" ), 10000000 );
        options.onContact = Utils.parseInt( params.get( "on.contract" ), 100 );

        // An invalid group is parsed in full first and only then replaced by null, so callers must
        // check for null, as both loaders do.
        if ( id <= 0 || Utils.isBlankString( options.name ) )
            options = null;
        return options;
    }

    public static List<AclOptions> getAclList( Preferences gateSetup )
    {
        List<AclOptions> result = new ArrayList<AclOptions>();
        Map<String, Map<String, String>> aclOptions = gateSetup.parseObjectsNoOrder( "acl." );
        AclOptions options;
        for (Map.Entry<String, Map<String, String>> me : aclOptions.entrySet())
        {
            int id = Utils.parseInt( me.getKey(), 0 );
            Map<String, String> params = me.getValue();
            options = getAclOption( id, params );
            if ( options != null )
                result.add( options );
        }
        Comparator<AclOptions> cp = new Comparator<AclOptions>()
        {
            @Override
            public int compare( AclOptions o1, AclOptions o2 )
            {
                // Names are never blank here because getAclOption drops blank ones, so compareTo
                // is not given a null name.
                return o1.name.compareTo( o2.name );
            }
        };
        Collections.sort( result, cp );
        return result;
    }
}
