// Stand-in for the billing kernel's cost node: prices the amount of a service by the node data
// cost (price for divisor units, divisor defaults to 1) and, if given, only for the services listed in sid.
package seltevo.billing.server.tariff;

import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Utils;

public class CostTariffTreeNode
    extends DefaultTariffTreeNode
{
    private Set<Integer> sids;
    private float cost;
    private long divisor;

    @Override
    public void init( String data, int deep, int nodeId )
    {
        super.init( data, deep, nodeId );

        Map<String, String> dataHash = getDataInHash();
        sids = Utils.toIntegerSet( dataHash.get( "sid" ) );
        cost = Float.parseFloat( dataHash.containsKey( "cost" ) ? dataHash.get( "cost" ) : "0" );
        divisor = Utils.parseLong( dataHash.get( "divisor" ), 1 );
    }

    @Override
    public void processRequest( TariffRequest request )
    {
        Object sid = request.getRequestParam( "sid" );
        if( !"calculate".equals( request.getRequestParam( "action" ) ) || sid == null ||
            (sids.size() > 0 && !sids.contains( sid )) )
            return;

        request.setResponseParam( "cost", cost );
        request.setResponseParam( "divisor", divisor );
        request.setAccepted();
    }
}
