// Stand-in for the billing host's WebMenuBase: the items a module adds to a contract's web cabinet menu.
package seltevo.billing.server;

import seltevo.billing.server.contract.bean.Contract;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ModuleSetup;

public class WebMenuBase
{
	protected ModuleSetup moduleSetup;
	protected Connection con;
	protected int moduleId;
	protected Contract contract;

	/** Items as {action, title, module}. */
	final List<String[]> items = new ArrayList<String[]>();

	protected void addItems()
	{
	}

	protected void addItem( String action, String title, String module )
	{
		items.add( new String[] { action, title, module } );
	}
}
