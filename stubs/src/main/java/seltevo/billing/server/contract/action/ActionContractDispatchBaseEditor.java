// Stand-in for the billing host's subscription editor action: a contract subscription's data for the desktop editor.
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.mail.bean.DispatchManager;
import seltevo.billing.server.mail.bean.UserDispatch;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionContractDispatchBaseEditor
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		Element element = createElement( rootNode, "dispatch" );
		UserDispatch dispatch = new DispatchManager( con ).getUserDispatch( getIntParameter( "id", 0 ) );
		if( dispatch != null )
		{
			element.setAttribute( "id", String.valueOf( dispatch.getId() ) );
			element.setAttribute( "type", String.valueOf( dispatch.getDispatchType() ) );
			dispatch.addInfo( element );
		}
	}
}
