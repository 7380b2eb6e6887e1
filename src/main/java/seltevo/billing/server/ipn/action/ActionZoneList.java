/*
 * Writes every zone of the given mid as a flat zones/item list with id and title attributes. The
 * other zone actions use a table/data/row layout instead.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Zone;
import seltevo.billing.server.ipn.bean.ZoneManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionZoneList
	extends ActionBase
{
	@Override
    public void doAction()
		throws SQLException, BGException
	{
		// Only mid is checked, since this action reads no request parameters.
		if (mid <= 0) {
			throw new BGIllegalArgumentException();
		}

		List<Zone> zoneList = new ZoneManager(con, mid).getZoneList();

		Element zones = createElement(rootNode, "zones");

		for (Zone zone : zoneList) {
			Element row = createElement(zones, "item");
			row.setAttribute("id", String.valueOf(zone.getId()));
			row.setAttribute("title", zone.getTitle());
		}
	}
}
