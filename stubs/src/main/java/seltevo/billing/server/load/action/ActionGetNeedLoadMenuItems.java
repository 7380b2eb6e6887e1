// Stand-in for the billing host's load action GetNeedLoadMenuItems: the source manager shows its load menu items
// when the module has accounting sources.
package seltevo.billing.server.load.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.SQLException;
import java.util.GregorianCalendar;

public class ActionGetNeedLoadMenuItems
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		boolean need = new SourceManager( con ).getSourceList( mid, new GregorianCalendar() ).size() > 0;
		createElement( rootNode, "needElement" ).setAttribute( "need", String.valueOf( need ) );
	}
}
