/*
 * Lists the interfaces of one source as XML table rows, each labelled with its zone title. Both
 * parameters are checked first. The zone map and the source's interface list are then loaded with
 * the same connection and mid, and one row is written per interface under table/data.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Iface;
import seltevo.billing.server.ipn.bean.IfaceManager;
import seltevo.billing.server.ipn.bean.Zone;
import seltevo.billing.server.ipn.bean.ZoneManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/** Получение списка интерфейсов узла учета.
 *
 */
public class ActionIface extends
		ActionBase
{
	public void doAction() throws SQLException, BGException
	{
	    // A missing source_id falls back to 0, which the check below rejects, so the parameter is
	    // in effect required.
	    int sourceId = getIntParameter( "source_id", 0 );

	    if (mid <= 0 || sourceId <= 0)
	        throw new BGIllegalArgumentException();

        Map<Integer, Zone> zoneMap = new ZoneManager( con, mid ).getZoneMap();

        List<Iface> ifaceList = new IfaceManager( con, mid ).getSourceIfaceList( sourceId );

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

            // Zones come from the preloaded map, not from a query per row. An interface whose zone
            // id has no entry still gets zone_id, but no zone attribute.
            Zone zone = zoneMap.get( iface.getZoneId() );

            if (zone != null)
                row.setAttribute( "zone", zone.getTitle() );
        }
	}
}
