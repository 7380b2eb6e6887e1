/*
 * Deletes a service link plan only after two guards pass: the plan must hold no service links, and
 * no contract address range may refer to it. A failing guard throws a BGException, and the delete
 * runs last, so a refused request changes nothing.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.ServiceLink;
import seltevo.billing.server.ipn.bean.ServiceLinkManager;
import seltevo.billing.server.ipn.bean.ServiceLinkPlanManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;

public class ActionServiceLinkPlanDelete extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter( "id", 0 );

        if( id > 0 && mid > 0 )
        {
            ServiceLinkManager slManager = new ServiceLinkManager( con, mid );
            // -1 and null are passed for the service and date arguments, and any link returned
            // blocks the delete.
            List<ServiceLink> slList = slManager.getServiceLinkList( id, -1, null );

            if( slList.size() > 0 )
            {
                throw new BGException( "Невозможно удалить план, содержащий привязки услуг!" );
            }

            AddressRangeManager arManager = new AddressRangeManager( con, mid );
            List<AddressRange> arList = arManager.getRangeListOnPlan( id );
            if( arList.size() > 0 )
            {
                // Only the first range's contract is looked up for the message. With five ranges,
                // for example, the text gives the count 5 and one contract title followed by an
                // ellipsis.
                Contract contract = new ContractManager( con ).getContractByID( arList.get( 0 ).getContractID() );

                throw new BGException( "План используется " + arList.size() +
                    " адресами в договорах " + contract.getTitle() + " ..." );
            }

            // Reached only when both lists are empty.
            new ServiceLinkPlanManager( con, mid ).deletePlan( id );
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
