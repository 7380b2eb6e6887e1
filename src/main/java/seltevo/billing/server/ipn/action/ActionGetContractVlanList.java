/*
 * Lists the contract's VLANs as table rows that pair each gate id and gate title with its VLAN id.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.VlanManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionGetContractVlanList
	extends ActionBase
{

	public void doAction()
		throws SQLException, BGException
	{
		// A module id of zero or less is rejected before any element is created.
		if (mid <= 0)
			throw new BGIllegalArgumentException();

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		VlanManager vlanManager = new VlanManager(mid, con);
		GateManager gateManager = new GateManager(con, mid);

		for (List<Integer> list : vlanManager.getVlanList(cid))
		{
			// Each entry from getVlanList is read as [gateId, vlanId].
			int gateId = list.get(0);
			int vid = list.get(1);
			Gate gate = gateManager.getGateByID(gateId);
			// An entry whose gate no longer exists is skipped. The table and data elements are
			// still present even when there are no rows.
			if (gate != null)
			{
				Element row = createElement(data, "row");
				row.setAttribute("id", String.valueOf(gateId));
				row.setAttribute("gate", gate.getTitle());
				row.setAttribute("vlan", String.valueOf(vid));
			}
		}
	}
}
