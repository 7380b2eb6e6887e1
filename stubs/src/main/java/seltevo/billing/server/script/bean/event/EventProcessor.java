// Stand-in for the billing host's script EventProcessor: hands each event to every started module's moduleAction.
package seltevo.billing.server.script.bean.event;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ModuleBase;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventProcessor
{
	private static final EventProcessor processor = new EventProcessor();

	private final Map<Integer, ModuleBase> modules = new LinkedHashMap<Integer, ModuleBase>();

	public static EventProcessor getProcessor()
	{
		return processor;
	}

	public synchronized void addModule( int mid, ModuleBase module )
	{
		modules.put( mid, module );
	}

	public void processEvent( Connection con, Event event )
		throws BGException
	{
		Map<Integer, ModuleBase> copy;
		synchronized( this )
		{
			copy = new LinkedHashMap<Integer, ModuleBase>( modules );
		}
		for( Map.Entry<Integer, ModuleBase> e : copy.entrySet() )
		{
			try
			{
				e.getValue().moduleAction( con, e.getKey(), event );
			}
			catch( BGException ex )
			{
				throw ex;
			}
			catch( Exception ex )
			{
				throw new BGException( ex.getMessage(), ex );
			}
		}
	}
}
