// Stand-in for the billing kernel's module tariff tree: the nodes of one tree (table mtree_node),
// built into their classes; a request goes to the top nodes in order until one accepts it.
// A node type names a host node ("cost") or a node of the module, listed in its resource
// tariff_<module>.properties as <type>.server=<class>.
package seltevo.billing.server.tariff;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TariffModuleTree
    extends DefaultTariffTreeNode
{
    public TariffModuleTree( Connection con, int treeId, String module )
        throws SQLException
    {
        init( null, 0, 0 );

        List<Object[]> rows = new ArrayList<Object[]>();
        PreparedStatement ps = con.prepareStatement( "SELECT id, parent_node, type, data FROM mtree_node WHERE mtree_id=? ORDER BY pos, id" );
        ps.setInt( 1, treeId );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
            rows.add( new Object[] { rs.getInt( 1 ), rs.getInt( 2 ), rs.getString( 3 ), rs.getString( 4 ) } );
        ps.close();

        addChildren( this, rows, getTypes( module ) );
    }

    private void addChildren( DefaultTariffTreeNode parent, List<Object[]> rows, Properties types )
    {
        for( Object[] row : rows )
        {
            if( (Integer)row[1] != parent.nodeId )
                continue;

            String type = (String)row[2];
            String className = "cost".equals( type ) ? CostTariffTreeNode.class.getName() : types.getProperty( type + ".server", type );
            DefaultTariffTreeNode node;
            try
            {
                node = (DefaultTariffTreeNode)Class.forName( className ).getDeclaredConstructor().newInstance();
            }
            catch( Exception e )
            {
                throw new IllegalArgumentException( "Unknown tariff node type: " + type, e );
            }
            node.init( (String)row[3], parent.deep + 1, (Integer)row[0] );
            parent.addChild( node );
            addChildren( node, rows, types );
        }
    }

    private static Properties getTypes( String module )
    {
        Properties types = new Properties();
        try( InputStream in = TariffModuleTree.class.getResourceAsStream( "/tariff_" + module + ".properties" ) )
        {
            if( in != null )
                types.load( new InputStreamReader( in, "UTF-8" ) );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return types;
    }
}
