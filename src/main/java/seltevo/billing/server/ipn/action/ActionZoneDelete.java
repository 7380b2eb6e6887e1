/*
 * Deletes one zone and answers with the zones that remain. Both mid and the id request parameter
 * must be positive. One ZoneManager deletes the zone and then re-reads the list, which is written
 * as table/data/row elements with id and title.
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

public class ActionZoneDelete
	extends ActionBase
{
	@Override
    public void doAction()
		throws SQLException, BGException
	{
		// A missing id becomes -1, so the check below rejects it.
		int id = getIntParameter("id", -1);

		if (mid <= 0 || id <= 0) {
			throw new BGIllegalArgumentException();
		}
		
		ZoneManager man = new ZoneManager(con, mid);
		man.deleteZone(id);
		List<Zone> zoneList = man.getZoneList();
		
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		for (Zone zone : zoneList) {
			Element row = createElement(data, "row");
			row.setAttribute("id", String.valueOf(zone.getId()));
			row.setAttribute("title", zone.getTitle());
		}
	}
}
