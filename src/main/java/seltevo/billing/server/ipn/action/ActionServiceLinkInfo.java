/*
 * Returns the service links that match a plan, a service and a date, written into a table/data
 * element pair by createServiceLinkTable.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.ServiceLink;
import seltevo.billing.server.ipn.bean.ServiceLinkManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

public class ActionServiceLinkInfo extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        // sid and plan default to 0 when absent and are passed as given to getServiceLinkList with
        // the converted date; no check on mid or the parameters is made before the query.
        int sid = getIntParameter( "sid", 0 );
        Calendar date = TimeUtils.convertDateToCalendar( getDateParameter( "date" ) );
        int plan = getIntParameter( "plan", 0 );

        Element table = createElement( rootNode, "table" );
                Element data = createElement( table, "data" );

        List<ServiceLink> slList = new ServiceLinkManager( con, mid ).getServiceLinkList( plan, sid, date );
        createServiceLinkTable( data, slList );
    }
}
