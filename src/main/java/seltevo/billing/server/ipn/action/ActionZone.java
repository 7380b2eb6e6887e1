/*
 * Lists the zones of the given mid as an XML table. It rejects a non-positive mid, loads every
 * zone through ZoneManager, and writes one row per zone with id and title attributes under
 * table/data.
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

public class ActionZone
	extends ActionBase
{
	@Override
    public void doAction()
		throws SQLException, BGException
	{
		if (mid <= 0) {
			throw new BGIllegalArgumentException();
		}

		List<Zone> zoneList = new ZoneManager(con, mid).getZoneList();

		Element table = createElement(rootNode, "table");

		Element data = createElement(table, "data");

		for (Zone zone : zoneList) {
			Element row = createElement(data, "row");
			row.setAttribute("id", String.valueOf(zone.getId()));
			row.setAttribute("title", zone.getTitle());
		}
	}
}
