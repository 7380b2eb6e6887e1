/*
 * Server side of the address range web service, reading ranges through AddressRangeManager built
 * on the inherited con and mid. getRanges gathers the ranges of a contract and its sub-contracts.
 * checkRange loads one range and compares a requested period with it after moving past start dates
 * up to now.
 */
package ru.seltevo.bgbilling.modules.ipn.server;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.kernel.base.server.ws.AbstractService;
import ru.seltevo.bgbilling.modules.ipn.common.WSIpList;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;

@WebService(endpointInterface = "ru.seltevo.bgbilling.modules.ipn.common.WSIpList")
public class WSIpListImpl
    extends AbstractService
    implements WSIpList
{
    @Override
    public List<AddressRange> getRanges( int cid, Integer rangeId ) throws BGException
    {
        List<AddressRange> result = new ArrayList<AddressRange>();
        try
        {
            result = new ArrayList<AddressRange>();
            AddressRangeManager man = new AddressRangeManager( con, mid );

            ContractManager contractManager = new ContractManager( con );
            // The contract itself comes first, then each sub-contract, so ranges come back grouped
            // by contract in that order.
            List<Integer> cids = new ArrayList<Integer>();
            cids.add( cid );
            List<Contract> subContracts = contractManager.getSubContracts( cid );
            for( Contract contract : subContracts )
            {
                cids.add( contract.getID() );
            }
            Date current = new Date();
            for( int contractId : cids )
            {
                List<AddressRange> ranges = man.getContractAddressRange( contractId );
                for( AddressRange range : ranges )
                {
                    // A range is kept when its ID equals rangeId, or when its period intersects
                    // the open interval starting now. The null check stops the Integer from being
                    // unboxed when no ID is given. An expired range is therefore returned only if
                    // it is the one requested.
                    if( ( rangeId != null && range.getID() == rangeId ) || TimeUtils.checkDateIntervalsIntersection( current, null, TimeUtils.convertCalendarToDate( range.getDate1() ), TimeUtils.convertCalendarToDate( range.getDate2() ) ) )
                    {
                        result.add( range );
                    }
                }
            }
            return result;
        }
        catch( SQLException e )
        {
            e.printStackTrace();
            // SQL failures reach the caller as BGException, with the cause attached.
            throw new BGException( "Ошибка про проверки диапазона", e );
        }
    }

    @Override
    public boolean checkRange( int cid, Integer rangeId, Date date1, Date date2 ) throws BGException
    {
        boolean result = false;
        AddressRangeManager man = new AddressRangeManager( con, mid );
        AddressRange range = man.getAddressRange( rangeId );
        Date current = new Date();
        // A missing or past start is moved to now. For example, yesterday to next week becomes now
        // to next week.
        if( date1 == null || TimeUtils.dateBefore( date1, current ) )
        {
            date1 = current;
        }
        // The range's start is moved to now in the same way. This only changes the loaded bean; no
        // save follows here.
        if( range != null && ( range.getDate1() == null || TimeUtils.dateBefore( range.getDate1(), TimeUtils.convertDateToCalendar( current ) ) ) )
        {
            range.setDate1( TimeUtils.convertDateToCalendar( current ) );
        }
        // The answer is what TimeUtils.periodInRange reports for the adjusted dates. A range that
        // is not found yields false.
        if( range != null && TimeUtils.periodInRange( date1, date2, TimeUtils.convertCalendarToDate( range.getDate1() ), TimeUtils.convertCalendarToDate( range.getDate2() ) ) )
        {
            result = true;
        }
        return result;
    }
}
