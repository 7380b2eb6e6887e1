// Stand-in for the billing host's ObjectMoveEvent: a contract object moves away from its contract.
package seltevo.billing.server.script.bean.event.system;

import seltevo.billing.server.script.bean.event.Event;

public class ObjectMoveEvent
	extends Event
{
	private final int objectId;

	public ObjectMoveEvent( int contractId, int objectId )
	{
		super( contractId );
		this.objectId = objectId;
	}

	public int getObjectId()
	{
		return objectId;
	}
}
