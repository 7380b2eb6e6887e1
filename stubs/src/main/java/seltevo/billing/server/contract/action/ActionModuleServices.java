// Stand-in for the billing host's contract action ModuleServices: the module's services.
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.service.bean.Service;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionModuleServices
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		Element services = createElement( rootNode, "services" );
		for( Service service : new ModuleAndServiceManager( con ).getServices( mid ) )
		{
			addListItem( services, service.getId(), service.getTitle() );
		}
	}
}
