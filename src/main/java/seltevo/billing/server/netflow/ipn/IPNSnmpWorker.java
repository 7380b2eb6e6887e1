/*
 * Gives the SNMP poller, for each source id, the interface numbers configured for this module. It
 * borrows a pooled database connection and reads the source-to-interface map through IfaceManager.
 * It converts each list to longs and returns the connection in finally, even when reading fails.
 */
package seltevo.billing.server.netflow.ipn;

import seltevo.billing.server.ipn.bean.Iface;
import seltevo.billing.server.ipn.bean.IfaceManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogger;
import ru.seltevo.bgbilling.kernel.network.datalog.snmp.SnmpWorker;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class IPNSnmpWorker extends SnmpWorker
{
	public IPNSnmpWorker( NetFlowSetup setup, SourceSelector ss, IPHourlyDataLogger dataLogger )
	{
		super( setup, ss, dataLogger );
	}
	
	@Override
	protected Map<Integer, List<Long>> getIfacesForSource()
	{
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			Map<Integer, List<Iface>> map = new IfaceManager( con, setup.getModuleID() ).getSourceIfacesMap();
			
			Map<Integer, List<Long>> result = new HashMap<Integer, List<Long>>( map.size() );
			for( Map.Entry<Integer, List<Iface>> e : map.entrySet() )
			{
				List<Long> ifaces = new ArrayList<Long>( e.getValue().size() );
				for( Iface iface : e.getValue() )
				{
					// Interfaces numbered -1 are left out, so a source whose interfaces are all -1
					// maps to an empty list.
					if( iface.getNumber() != -1 )
						ifaces.add( (long) iface.getNumber() );
				}
				// Numbers are sorted ascending, so [12, -1, 3] ends up as [3, 12].
				Collections.sort( ifaces );
				
				result.put( e.getKey(), ifaces );
			}
			
			return result;
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
