/*
 * Lists a contract's networks using the address table: every list request gets net=true, and
 * editing uses a NetAddressEditor.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.common.Request;

/**
 * Список сетей договора.
 */
class ContractNetPanel extends ContractAddressesPanel
{
	/**
	 * Has no initializer: getAddressEditor runs during the superclass constructor, and an
	 * initializer would reset this field afterwards, so a second editor would be created that is
	 * not the one placed in the layout.
	 */
	private AddressEditor addressEditor2;

	public ContractNetPanel()
	{

	}

	protected void addParams(Request request)
	{
        request.setAttribute("net", "true");
    }

	protected AddressEditor getAddressEditor()
	{
		if(addressEditor2==null)
			addressEditor2 = new NetAddressEditor();
		return addressEditor2;
	}
}
