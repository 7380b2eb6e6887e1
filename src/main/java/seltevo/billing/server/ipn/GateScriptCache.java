/*
 * Caches BeanShell sync methods per gate type id in two static maps, one for sync and one for
 * parent sync.
 */
package seltevo.billing.server.ipn;

import bsh.BshMethod;

import java.util.HashMap;
import java.util.Map;

class GateScriptCache {

    public static final Map<Integer, BshMethod> syncMethods = new HashMap<Integer, BshMethod>();

    public static final Map<Integer, BshMethod> syncParentMethods = new HashMap<Integer, BshMethod>();

    /**
     * Returns null for an id with nothing stored.
     */
    public synchronized static BshMethod getSyncMethod( Integer gateTypeId ) {
        return syncMethods.get( gateTypeId );
    }

    public synchronized static BshMethod getSyncParentMethod( Integer gateTypeId ) {
        return syncParentMethods.get( gateTypeId );
    }

    /**
     * Storing again under the same id replaces the earlier method.
     */
    public synchronized static void putSyncMethod( Integer gateTypeId, BshMethod method ) {
        syncMethods.put( gateTypeId, method );
    }

    public synchronized static void putParentSyncMethod( Integer gateTypeId, BshMethod method ) {
        syncParentMethods.put( gateTypeId, method );
    }
}
