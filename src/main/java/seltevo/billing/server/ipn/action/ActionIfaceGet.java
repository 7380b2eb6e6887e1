/*
 * Loads a single interface by id and writes its number, title, zone_id and source_id as attributes
 * of one iface element; the id itself is not echoed back.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Iface;
import seltevo.billing.server.ipn.bean.IfaceManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Получение данных интрефейса узла учета.
 */
public class ActionIfaceGet extends
		ActionBase
{
	public void doAction() throws SQLException, BGException
	{
	    // The default of -1 makes a missing id fail the positive-id check below, and so does 0.
	    int id = getIntParameter( "id", -1 );

	    if (mid <= 0 || id <= 0)
	        throw new BGIllegalArgumentException();

        Iface iface = new IfaceManager( con, mid ).getIface( id );

        Element row = createElement( rootNode, "iface" );

        row.setAttribute( "number", String.valueOf( iface.getNumber() ));
        row.setAttribute( "title", iface.getTitle() );
        row.setAttribute( "zone_id", String.valueOf( iface.getZoneId() ));
        row.setAttribute( "source_id", String.valueOf( iface.getSourceId() ));
	}
}
