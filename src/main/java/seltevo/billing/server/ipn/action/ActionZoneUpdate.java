/*
 * Saves a zone's title and answers with the full zone list. It builds a Zone from the id and title
 * request parameters and passes it to ZoneManager.updateZone. It then re-reads all zones of the
 * mid into table/data/row elements.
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

public class ActionZoneUpdate
	extends ActionBase
{
	@Override
    public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		String title = getParameter("title");

		// Unlike delete and get, an id of 0 passes this check. A missing id (-1), a mid that is
		// not positive, or an empty title is rejected.
		if (mid <= 0 || id < 0 || isEmptyString(title)) {
			throw new BGIllegalArgumentException();
		}
		
		Zone newZone = new Zone();
		newZone.setId(id);
		newZone.setTitle(title);
		
		ZoneManager man = new ZoneManager(con, mid);
		man.updateZone(newZone);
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
