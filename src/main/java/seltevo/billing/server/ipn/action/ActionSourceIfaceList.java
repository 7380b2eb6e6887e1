/*
 * Lists the interfaces of one source for the module as list items, each carrying the interface
 * number and title.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Iface;
import seltevo.billing.server.ipn.bean.IfaceManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionSourceIfaceList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // source_id defaults to 0 when absent, so a missing parameter is rejected together with a
        // non-positive mid.
        int sourceId = getIntParameter( "source_id", 0 );
        if( mid > 0 && sourceId > 0 )
        {
            // The list element is created before the query, so a source without interfaces yields
            // an empty list.
            Element eList = createElement( rootNode, "list" );
            List<Iface> iList = new IfaceManager( con, mid ).getSourceIfaceList( sourceId );
            for( Iface iface : iList )
            {
                addListItem( eList, iface.getNumber(), iface.getTitle() );
            }
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
