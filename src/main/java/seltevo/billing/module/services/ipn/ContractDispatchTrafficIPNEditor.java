/*
 * Supplies the module name "ipn" and the load and save action names that the inherited dispatch
 * editor base class reads for traffic dispatch settings.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.contract.ContractDispatchBaseEditor;

public class ContractDispatchTrafficIPNEditor extends ContractDispatchBaseEditor
{
	protected String getModul()
	{
		return "ipn";
	}

	protected String getLoadAction()
	{
		return "ContactDispatchTrafficIPNEditor";
	}

	protected String getSaveAction()
	{
		return "ContactDispatchTrafficIPNEditorUpdate";
	}
}
