/*
 * Builds a source/interface tree for one date. Each source returned for mid and that date becomes
 * a source element, and the interfaces grouped under its id become iface children. All interfaces
 * are fetched once as a map keyed by source id, so the loop only does map lookups.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Iface;
import seltevo.billing.server.ipn.bean.IfaceManager;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Список всех интерфейсов в виде дерева
 */
public class ActionIfaceTree extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		if(mid <= 0)
			throw new BGIllegalArgumentException();

		final IfaceManager ifaceManager = new IfaceManager(con, mid);

		Map<Integer, List<Iface>> map = ifaceManager.getSourceIfacesMap();

		// The date parameter only selects which sources are listed; the interface map is not
		// filtered by date.
		Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date"));

		List<Source> sourceList = new SourceManager(con).getSourceList(mid, date);

		for(Source source : sourceList)
		{
			Element sourceEl = createElement(rootNode, "source");
			sourceEl.setAttribute("id", String.valueOf(source.getId()));
			sourceEl.setAttribute("title", source.getTitle());

			// A source with no entry in the map is still emitted, just without children.
			List<Iface> ifaceList = map.get(source.getId());
			if(ifaceList != null)
			{
				for(Iface iface :ifaceList)
				{
					Element ifaceEl = createElement(sourceEl, "iface");
					// Here the id attribute carries the interface number, not the database id used
					// in the flat lists.
					ifaceEl.setAttribute("id", String.valueOf(iface.getNumber()));
					ifaceEl.setAttribute("title", iface.getTitle());
				}
			}
		}
	}
}
