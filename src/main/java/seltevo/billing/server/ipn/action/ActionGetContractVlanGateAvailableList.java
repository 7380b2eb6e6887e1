/*
 * Supplies the gates already used by the contract's VLANs to the inherited gate-info action.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.server.ipn.bean.VlanManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActionGetContractVlanGateAvailableList
	extends ActionGateInfo
{
	@Override
    protected Set<Integer> getUsedGates()
	{
		Set<Integer> usedGates = new HashSet<Integer>();

		VlanManager vlanManager = new VlanManager(mid, con);
		for (List<Integer> list : vlanManager.getVlanList(cid))
		{
			// Each VLAN entry starts with its gate id; the set collapses gates that carry several
			// VLANs.
			usedGates.add(list.get(0));
		}

		return usedGates;
	}
}
