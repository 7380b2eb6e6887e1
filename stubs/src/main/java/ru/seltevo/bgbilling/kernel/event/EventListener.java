// Stand-in for the billing kernel's EventListener: a listener of kernel events of one class.
package ru.seltevo.bgbilling.kernel.event;

import seltevo.billing.common.BGException;

public interface EventListener<E>
{
	public void notify( E e, EventListenerContext ctx )
		throws BGException;
}
