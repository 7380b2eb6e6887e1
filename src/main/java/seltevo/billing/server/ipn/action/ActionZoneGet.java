/*
 * Returns one zone, looked up by the id request parameter for the given mid. It is written as a
 * single zone element, directly under the root node, with id and title attributes.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Zone;
import seltevo.billing.server.ipn.bean.ZoneManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionZoneGet
	extends ActionBase
{
	@Override
    public void doAction()
		throws SQLException, BGException
	{
		// An absent id becomes -1 and is rejected, as is any mid that is not positive.
		int id = getIntParameter("id", -1);

		if (mid <= 0 || id <= 0) {
			throw new BGIllegalArgumentException();
		}
		
		Zone zone = new ZoneManager(con, mid).getZone(id);

		Element row = createElement(rootNode, "zone");
		row.setAttribute("id",    String.valueOf(zone.getId()));
		row.setAttribute("title", zone.getTitle());
	}
}
