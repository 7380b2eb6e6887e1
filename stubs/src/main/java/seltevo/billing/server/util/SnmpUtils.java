// Stand-in for the host's SNMP helper: widens the UDP socket buffers of a westhawk context.
package seltevo.billing.server.util;

import java.lang.reflect.Field;
import java.net.DatagramSocket;

import uk.co.westhawk.snmp.stack.AbstractSnmpContext;
import uk.co.westhawk.snmp.stack.SnmpContext;

public class SnmpUtils
{
    /**
     * Multiplies the send and receive buffer sizes of the context's datagram socket.
     */
    public static void setBufferSizes( SnmpContext context, int sendFactor, int receiveFactor )
    {
        try
        {
            Object contextSocket = field( AbstractSnmpContext.class, "soc" ).get( context );
            DatagramSocket socket = (DatagramSocket)field( contextSocket.getClass(), "soc" ).get( contextSocket );
            socket.setSendBufferSize( socket.getSendBufferSize() * sendFactor );
            socket.setReceiveBufferSize( socket.getReceiveBufferSize() * receiveFactor );
        }
        catch( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    private static Field field( Class<?> clazz, String name ) throws NoSuchFieldException
    {
        Field field = clazz.getDeclaredField( name );
        field.setAccessible( true );
        return field;
    }
}
