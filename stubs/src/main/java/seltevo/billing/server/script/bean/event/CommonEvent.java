// Stand-in for the billing host's CommonEvent: a named-parameter event between modules.
package seltevo.billing.server.script.bean.event;

import java.util.HashMap;
import java.util.Map;

public class CommonEvent
	extends Event
{
	private final Map<String, Object> params = new HashMap<String, Object>();

	public CommonEvent( int contractId, int userId )
	{
		super( contractId );
	}

	public Object getParameter( String name )
	{
		return params.get( name );
	}

	public void setParameter( String name, Object value )
	{
		params.put( name, value );
	}
}
