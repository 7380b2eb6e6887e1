// Stand-in for the billing kernel's AbstractService: a module's web service, given its module id and a connection
// by the server that publishes it.
package ru.seltevo.bgbilling.kernel.base.server.ws;

import java.sql.Connection;

public class AbstractService
{
	protected Connection con;
	protected int mid;

	public void init( Connection con, int mid )
	{
		this.con = con;
		this.mid = mid;
	}
}
