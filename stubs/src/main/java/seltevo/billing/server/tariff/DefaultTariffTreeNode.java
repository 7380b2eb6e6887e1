// Stand-in for the billing kernel's server tariff tree node: holds the node data (key=value lines)
// and hands a request to its children in order until one accepts it.
package seltevo.billing.server.tariff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultTariffTreeNode
{
    protected String data;
    protected int deep;
    protected int nodeId;
    protected List<DefaultTariffTreeNode> children = new ArrayList<DefaultTariffTreeNode>();

    public void init( String data, int deep, int nodeId )
    {
        this.data = data;
        this.deep = deep;
        this.nodeId = nodeId;
    }

    public Map<String, String> getDataInHash()
    {
        Map<String, String> result = new HashMap<String, String>();
        if( data != null )
        {
            for( String line : data.split( "\r?\n" ) )
            {
                int pos = line.indexOf( '=' );
                if( pos > 0 )
                    result.put( line.substring( 0, pos ).trim(), line.substring( pos + 1 ).trim() );
            }
        }
        return result;
    }

    public void addChild( DefaultTariffTreeNode child )
    {
        children.add( child );
    }

    public void processRequest( TariffRequest request )
    {
        for( DefaultTariffTreeNode child : children )
        {
            try
            {
                child.processRequest( request );
            }
            catch( Exception e )
            {
                request.addError( "Узел " + child.nodeId + ": " + e );
            }
            if( request.wasAccepted() )
                break;
        }
    }
}
