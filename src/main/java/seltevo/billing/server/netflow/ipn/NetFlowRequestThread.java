/*
 * Parses one received NetFlow datagram into a FlowPacket and hands it to the FlowsLoader together
 * with the raw bytes of the sender's IP address. The listener creates one instance per datagram.
 */
package seltevo.billing.server.netflow.ipn;

import seltevo.billing.server.netflow.packet.FlowPacket;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * Поток обработки данных netflow.
 */
@Deprecated
public class NetFlowRequestThread
    extends Thread
{
    private static Logger logger = Logger.getLogger( "netflow" );
    private FlowsLoader loader;
    private InetSocketAddress clientAddress;
    private ByteBuffer data;

    /**
     * Конструктор
     *
     * @param loader
     * @param clientAddress
     * @param data
     */
    public NetFlowRequestThread( FlowsLoader loader, InetSocketAddress clientAddress, ByteBuffer data )
    {
        this.loader = loader;
        this.data = data;
        this.clientAddress = clientAddress;
    }

    @Override
    public void run()
    {
        try
        {
            if( logger.isDebugEnabled() )
            {
                logger.debug( "Recieved packet from " + clientAddress.getAddress().getHostAddress() +
                    "; length = " + data.capacity() + " running thread.." );
            }

            FlowPacket packet = FlowPacket.getPacket( data );
            // getAddress() gives the raw address bytes, for example four bytes for IPv4, which the
            // loader receives with the packet.
            loader.addFlow( clientAddress.getAddress().getAddress(), packet );
        }
        catch( Exception ex )
        {
            // Parse and load errors are logged per packet and are not rethrown.
            logger.error( "NetFlowPortListener error " + ex.getMessage(), ex );
        }
    }

}
