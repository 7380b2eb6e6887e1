// Stand-in for the billing host's CommonManager (base of the database managers): only the members the ipn module calls.
package seltevo.billing.server;

import java.sql.Connection;

public class CommonManager
{
	protected Connection con;
	protected int mid;

	public CommonManager( Connection con, int mid )
	{
		this.con = con;
		this.mid = mid;
	}
}
