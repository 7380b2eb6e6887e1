/*
 * Deletes one interface and answers with the remaining interfaces of the given source, in the same
 * table/data/row layout as the plain listing but without zone titles.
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

/**
 * Удаление интерфейса узла учета.
 */
public class ActionIfaceDelete extends
		ActionBase
{
	public void doAction() throws SQLException, BGException
	{
	    int id = getIntParameter( "id", -1 );
        // source_id only selects which list is returned after the delete; it is not compared with
        // the deleted interface's own source.
        int sourceId = getIntParameter( "source_id", 0 );

	    if (mid <= 0 || id <= 0 || sourceId <= 0)
	        throw new BGIllegalArgumentException();

        IfaceManager man = new IfaceManager(con, mid);

        // The delete runs before the list is read, so the answer shows the state after removal.
        // Both calls share one manager and its connection.
        man.deleteIface( id );

        List<Iface> ifaceList = man.getSourceIfaceList( sourceId );

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        for (Iface iface : ifaceList)
        {
            Element row = createElement( data, "row" );

            row.setAttribute( "id", String.valueOf( iface.getId() ));
            row.setAttribute( "number", String.valueOf( iface.getNumber() ));
            row.setAttribute( "title", iface.getTitle() );
            row.setAttribute( "zone_id", String.valueOf( iface.getZoneId() ));
            row.setAttribute( "source_id", String.valueOf( iface.getSourceId() ));
        }
	}
}
