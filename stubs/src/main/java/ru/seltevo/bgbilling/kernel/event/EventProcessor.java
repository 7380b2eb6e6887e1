// Stand-in for the billing kernel's EventProcessor: listeners by event class, events published to them.
package ru.seltevo.bgbilling.kernel.event;

import seltevo.billing.common.BGException;

import java.util.ArrayList;
import java.util.List;

public class EventProcessor
{
	private static final EventProcessor instance = new EventProcessor();

	private final List<Object[]> listeners = new ArrayList<Object[]>();

	public static EventProcessor getInstance()
	{
		return instance;
	}

	public synchronized <E> void addListener( EventListener<E> listener, Class<E> eventClass )
		throws BGException
	{
		listeners.add( new Object[] { listener, eventClass } );
	}

	@SuppressWarnings("unchecked")
	public void publish( Object event )
		throws BGException
	{
		List<Object[]> copy;
		synchronized( this )
		{
			copy = new ArrayList<Object[]>( listeners );
		}
		EventListenerContext ctx = new EventListenerContext();
		for( Object[] pair : copy )
		{
			if( ( (Class<?>)pair[1] ).isInstance( event ) )
			{
				( (EventListener<Object>)pair[0] ).notify( event, ctx );
			}
		}
	}
}
