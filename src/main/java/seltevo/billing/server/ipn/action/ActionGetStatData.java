/*
 * Adds a contract's traffic statistics to the XML reply, optionally preceded by the module's list
 * of services.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.ClientStatManager;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.service.bean.Service;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

@ActionConType(2)
public class ActionGetStatData extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		int loadList = getIntParameter("list", 0);

		// Only list=1 adds the service list, with each service's id and title; other values skip
		// it.
		if (loadList == 1)
		{
			Element listServices = createElement(rootNode, "listServices");

			ModuleAndServiceManager msu = new ModuleAndServiceManager(con);
			List<Service> services = msu.getServices(mid);

			for (Service srv : services)
				addListItem(listServices, srv.getId(), srv.getTitle());
		}

		// sid and aid are passed on as raw strings and may be null when absent. Missing date parts
		// default to 0.
		String sid = getParameter("sid");
		String aid = getParameter("aid");

		int year = getIntParameter("year", 0);
		int day = getIntParameter("day", 0);
		int month = getIntParameter("month", 0);

		ClientStatManager manager = new ClientStatManager(con, mid);
		// ClientStatManager writes the statistics directly under rootNode.
		manager.addStatInfo(rootNode, cid, aid, sid, year, month, day);
	}
}
