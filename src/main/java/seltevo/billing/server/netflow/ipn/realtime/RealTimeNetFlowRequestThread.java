/*
 * Handles one received datagram on a pool worker: it parses the datagram as a flow packet and
 * passes it to the shared FlowsLoader, keyed by the sender's raw IP address bytes.
 */
package seltevo.billing.server.netflow.ipn.realtime;

import seltevo.billing.server.netflow.ipn.FlowsLoader;
import seltevo.billing.server.netflow.packet.FlowPacket;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * 
 * real time netflow thread - passes incoming packets to the flow loader
 */
public class RealTimeNetFlowRequestThread extends Thread {

    private static Logger logger = Logger.getLogger("netflow");
    private InetSocketAddress clientAddress;
    private ByteBuffer data;
    private SessionManager sessionManager = null;
    private FlowsLoader flowLoader;

    public RealTimeNetFlowRequestThread(
            InetSocketAddress clientAddress,
            ByteBuffer data, SessionManager sessionManager, FlowsLoader flowLoader) {
        this.data = data;
        this.clientAddress = clientAddress;
        this.sessionManager = sessionManager;
        this.flowLoader = flowLoader;

    }

    public void run() {
        try {
            if (logger.isDebugEnabled()) {
                // The length logged is the buffer's capacity, not its remaining bytes.
                logger.debug(new StringBuilder("realtime : Recieved packet from ").append(clientAddress.getAddress().getHostAddress()).append("; length = ").append(data.capacity()).append(" running thread..").toString());
            }
            // parse flow packet
            FlowPacket packet = FlowPacket.getPacket(data);
            
            // getAddress() yields the raw address bytes, 4 for IPv4 or 16 for IPv6.
            flowLoader.addFlow(clientAddress.getAddress().getAddress(), packet);

        } catch (Exception ex) {
            // Errors are logged and swallowed so that one malformed packet does not end the
            // worker.
            logger.error(new StringBuilder("RealTimeNetFlowRequestThread error ").append(ex.getMessage()).toString(), ex);
        }

    }
}
