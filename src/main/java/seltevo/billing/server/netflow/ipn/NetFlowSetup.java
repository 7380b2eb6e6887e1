/*
 * Configuration loaded from a named bundle; the module id is read once at construction from
 * collector.mid and is -1 when the key is unset.
 */
package seltevo.billing.server.netflow.ipn;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Бин для данных конфигурации
 */
public class NetFlowSetup
    extends Setup
{
    private int mid = -1;

    public NetFlowSetup( String bundle )
    {
        super( bundle );

        mid = getInt( "collector.mid", -1 );
    }

    public int getModuleID()
    {
        return mid;
    }

}
