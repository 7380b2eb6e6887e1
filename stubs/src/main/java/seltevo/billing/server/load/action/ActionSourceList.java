// Stand-in for the billing host's load action SourceList: the module's accounting sources as a list.
package seltevo.billing.server.load.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.SQLException;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

public class ActionSourceList
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		Element list = createElement( rootNode, "list" );
		for( Source source : new SourceManager( con ).getSourceList( mid, new GregorianCalendar() ) )
		{
			addListItem( list, source.getId(), source.getTitle() );
		}
	}
}
