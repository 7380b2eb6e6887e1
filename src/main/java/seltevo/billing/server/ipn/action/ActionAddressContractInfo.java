/*
 * Lists a contract's address ranges, or its nets when the "net" parameter is present, as XML rows.
 * Without a valid cid nothing is written. The date and object_id parameters go to
 * AddressRangeManager to select the entries. Each row carries the same values twice, as positional
 * f0–f4 attributes and as named ones.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.action.base.ActionBase;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;
import ru.seltevo.common.Utils;

/**
 * Класс для получения списка диапазонов адресов контракта.
 */
public class ActionAddressContractInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int cid = getIntParameter( "cid", -1 );
        // Any non-empty value of "net" selects nets; its content is not inspected.
        boolean isNet = !Utils.isEmptyString( getParameter( "net" ) );
        
        if( cid < 0 )
        {
            return;
        }

        Element table = createElement( rootNode, "table" );

        Element data = createElement( table, "data" );

        Calendar date = TimeUtils.convertDateToCalendar( getDateParameter( "date", null ) );
        int objectId = getIntParameter( "object_id", 0 );

        AddressRangeManager man = new AddressRangeManager( con, mid );
        List<AddressRange> addressList = null;

        if( isNet )
            addressList = man.getContractNets( cid, date, objectId );
        else
            addressList = man.getContractRanges( cid, date, objectId );

        for( AddressRange ar : addressList )
        {
            // Computed once per entry and reused for both f2 and ifaces.
            StringBuilder ifaces = man.getSourceIface( ar );
            Element row = createElement( data, "row" );
            row.setAttribute( "f0", String.valueOf( ar.getID() ) );
            if( !isNet )
            {
                row.setAttribute( "f1", new StringBuilder()
                    .append( IPUtils.convertLongIpToString( ar.getAddr1() ) )
                    .append( " - " )
                    .append( IPUtils.convertLongIpToString( ar.getAddr2() ) )
                    .toString() );

                row.setAttribute( "address_range", new StringBuilder()
                    .append( IPUtils.convertLongIpToString( ar.getAddr1() ) )
                    .append( " - " )
                    .append( IPUtils.convertLongIpToString( ar.getAddr2() ) )
                    .toString() );
            }
            else
            {
                row.setAttribute( "f1", new StringBuilder()
                    .append( IPUtils.convertLongIpToString( ar.getAddr1() ) )
                    .append( "/" )
                    .append( ar.getMask() )
                    .toString() );

                row.setAttribute( "address_range", new StringBuilder()
                    .append( IPUtils.convertLongIpToString( ar.getAddr1() ) )
                    .append( "/" )
                    .append( ar.getMask() )
                    .toString() );
            }
            row.setAttribute( "f2", ifaces.toString() );
            // The period string is formatted twice, once for f3 and once for period, from the same
            // two dates.
            row.setAttribute( "f3", TimeUtils.formatPeriod( ar.getDate1(), ar.getDate2() ) );
            row.setAttribute( "f4", ar.getComment() );

            row.setAttribute( "id", String.valueOf( ar.getID() ) );
            row.setAttribute( "ifaces", ifaces.toString() );
            row.setAttribute( "period", TimeUtils.formatPeriod( ar.getDate1(), ar.getDate2() ) );
            row.setAttribute( "comment", ar.getComment() );
        }
    }
}
