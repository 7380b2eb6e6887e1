// Stand-in for the billing kernel's EventListenerContext: handed to every listener with the event.
package ru.seltevo.bgbilling.kernel.event;

public class EventListenerContext
{
}
