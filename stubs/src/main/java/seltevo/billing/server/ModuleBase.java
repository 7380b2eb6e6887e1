// Stand-in for the billing host's ModuleBase: the module plug-in that the server starts and hands contract events to.
package seltevo.billing.server;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.object.bean.ModuleEntity;
import seltevo.billing.server.script.bean.event.Event;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ModuleBase
{
	/** The module's own connection, set by the server before start. */
	protected Connection con;
	protected String query;

	public void start( Context ctx )
		throws NamingException
	{
	}

	public String getWebXSLT()
	{
		return null;
	}

	public String[] getPackages()
	{
		return new String[0];
	}

	public void moduleAction( Connection con, int mid, Event event )
		throws Exception
	{
	}

	public void serializeContract( int cid, int mid, XMLStreamWriter tables, boolean onlyCurrent )
		throws SQLException, XMLStreamException
	{
	}

	public String getStatus( Connection con, int mid, int cid )
	{
		return null;
	}

	public void unlockService( Connection con, int mid, Contract contract )
	{
	}

	public void lockService( Connection con, int mid, Contract contract )
	{
	}

	public List<ModuleEntity> getObjectEntities( Connection con, int mid, int objectId )
	{
		return new ArrayList<ModuleEntity>();
	}

	/** Removes the contract's services of this module. */
	protected void deleteContractServices( int cid, int mid )
		throws SQLException
	{
		PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_service WHERE cid=? AND sid IN (SELECT id FROM service WHERE mid=?)" );
		ps.setInt( 1, cid );
		ps.setInt( 2, mid );
		ps.executeUpdate();
		ps.close();
	}
}
