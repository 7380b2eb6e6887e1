// Stand-in for the billing host's subscription save action: stores a contract subscription from the desktop editor
// (id "new" or id, type, title, mails, status, dw).
package seltevo.billing.server.contract.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.MaskUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.mail.bean.DispatchManager;
import seltevo.billing.server.mail.bean.UserDispatch;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionContractDispatchBaseEditorUpdate
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		String id = getParameter( "id", "new" );
		String title = getParameter( "title", "" );
		String mails = getParameter( "mails", "" );
		long dw = new MaskUtils( 1, 7 ).stringToLong( getParameter( "dw", "1-7" ) );
		if( title.length() == 0 || mails.length() == 0 || dw == 0 )
		{
			throw new BGMessageException( "Укажите название, адреса и дни недели рассылки" );
		}

		DispatchManager dm = new DispatchManager( con );
		UserDispatch dispatch = dm.getUserDispatch( getIntParameter( "id", 0 ) );
		if( dispatch == null )
		{
			dispatch = new UserDispatch();
		}
		dispatch.setContractID( cid );
		dispatch.setDispatchType( getIntParameter( "type", dispatch.getDispatchType() ) );
		dispatch.setTitle( title );
		dispatch.setMailList( mails );
		dispatch.setStatus( getIntParameter( "status", 0 ) );
		dispatch.setParam( "dw", String.valueOf( dw ) );
		dm.updateUserDispatch( id, dispatch );
		createElement( rootNode, "dispatch" ).setAttribute( "id", String.valueOf( dispatch.getId() ) );
	}
}
