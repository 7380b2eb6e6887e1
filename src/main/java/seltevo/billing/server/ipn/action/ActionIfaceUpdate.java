/*
 * Adds or updates one interface from request parameters, then returns the source's full interface
 * list as table/data rows. All validation happens before any database work, and the manager used
 * for the update is reused for the reread.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.BaseException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Iface;
import seltevo.billing.server.ipn.bean.IfaceManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Добавление/обновление интерфейса узла учета.
 */
public class ActionIfaceUpdate extends
		ActionBase
{
	public void doAction() throws SQLException, BGException
	{
	    // An id of 0 passes the id < 0 check and goes to updateIface unchanged; a missing id
	    // defaults to -1 and is rejected.
	    int id = getIntParameter( "id", -1 );
        int sourceId = getIntParameter( "source_id", 0 );
	    String title = getParameter( "title" );
        int zoneId = getIntParameter( "zone_id", 0 );
	    // The defaults are chosen to fail the checks below when a parameter is absent. A number of
	    // -2 fails number < -1, while -1 itself is accepted. zone_id is rejected only when it is
	    // 0.
	    int number = getIntParameter( "number", -2 );

	    if (mid <= 0 || id < 0 || sourceId <= 0 || isEmptyString( title ) || zoneId == 0
	            || number < -1)
	        throw new BGIllegalArgumentException();

	    Iface iface = new Iface();
	    iface.setId( id );
	    iface.setNumber( number );
	    iface.setSourceId( sourceId );
	    iface.setTitle( title );
	    iface.setZoneId( zoneId );

	    IfaceManager man = new IfaceManager(con, mid);
	    try
	    {
		    man.updateIface( iface );
        }
        catch (BaseException e)
        {
            // A BaseException from the manager is rewrapped as BGException to fit this method's
            // throws clause; only the message is kept, not the cause.
            throw new BGException( e.getMessage());
        }

        List<Iface> ifaceList = man.getSourceIfaceList( sourceId );

        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        for (Iface iface1 : ifaceList)
        {
            Element row = createElement( data, "row" );

            row.setAttribute( "id", String.valueOf( iface1.getId() ));
            row.setAttribute( "number", String.valueOf( iface1.getNumber() ));
            row.setAttribute( "title", iface1.getTitle() );
            row.setAttribute( "zone_id", String.valueOf( iface1.getZoneId() ));
            row.setAttribute( "source_id", String.valueOf( iface1.getSourceId() ));
        }
	}
}
