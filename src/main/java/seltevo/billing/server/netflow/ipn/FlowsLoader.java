package seltevo.billing.server.netflow.ipn;

import seltevo.billing.server.ipn.BaseLoader;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.netflow.packet.FlowPacket;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Loader for flows
 * 
 */
@Deprecated
public class FlowsLoader
{
	private Logger logger = Logger.getLogger("loader");
	
	/**
	 * Setup of collector
	 */
	private NetFlowSetup setup;

	private SourceSelector ss;

	/**
	 * Last hour
	 */
	private volatile long lastHour;
	
	/**
	 * Loaders map
	 */
	private Map<Integer, BaseLoader> loadersMap = Collections.synchronizedMap(new HashMap<Integer, BaseLoader>());

	/**
	 * Counter of packets
	 */
	private AtomicInteger packetCount = new AtomicInteger();

	/**
	 * Counter of flows
	 */
	private AtomicInteger flowCount = new AtomicInteger();

	/**
	 * Constructor with setups
	 * 
	 * @param setup - setup for collector
	 */
	public FlowsLoader(NetFlowSetup setup, SourceSelector ss) {
		this.setup = setup;
		this.ss = ss;
		// lastHour is always one millisecond past the next hour boundary, so a call made exactly
		// on the boundary still counts as the current hour.
		lastHour = getLastHour();
	}

	/**
	 * Start finish load for all loaders in map
	 * 
	 */
	public void finishLoad() {
		finishLoad(loadersMap);
	}

	/**
	 * Start finish load for all loaders in map
	 * 
	 * @param loadersMap - source Map
	 */
	private void finishLoad(Map<Integer, BaseLoader> loadersMap){
		// Every loader is finished with one shared connection. An exception in one loader is
		// logged and the remaining loaders are still finished.
		Connection con = setup.getDBConnectionFromPool();
		try {
			for(BaseLoader loader : loadersMap.values()) {
				try {
					loader.finishLoad(con, false, 0, 0);
				}catch(Exception e) {
					logger.error("Error finishing loader", e);
					e.printStackTrace();
				}
			}
		}finally {
			ServerUtils.closeConnection(con);
		}
	}
	
	/**
	 * Get time for last hour
	 * 
	 * @return time for last hour
	 */
	private static final long getLastHour() {
		Calendar lastHour = new GregorianCalendar();
		lastHour.set(Calendar.MINUTE, 0);
		lastHour.set(Calendar.SECOND, 0);
		lastHour.set(Calendar.MILLISECOND, 0);
		// Example: at 14:37:12 this gives 15:00:00.000, and the method returns 15:00:00.001.
		lastHour.add(Calendar.HOUR_OF_DAY, 1);
		return lastHour.getTimeInMillis()+1;
	}
	
	/**
	 * Convert IP address to text format (0-255.0-255.0-255.0-255)
	 * 
	 * @param src - source byte array
	 * @return string with IP address
	 */
	static String numericToTextFormat(byte[] src)
    {
        // Reads only the first four bytes, so the input must be an IPv4 address with at least 4
        // bytes.
        return new  StringBuilder().append(src[0]&0xff).append(".").append(src[1]&0xff).append(".").append(src[2]&0xff).append(".").append(src[3]&0xff).toString();
    }
	
	public void addFlow(byte[] address, FlowPacket packet) throws Exception{
		if(logger.isDebugEnabled()) logger.debug("Load NetFlow packet from "+numericToTextFormat(address));
		
		long hostAddress = address[3]&0xff;
		hostAddress |= ((address[2]<<8) & 0xff00);
		hostAddress |= ((address[1]<<16) & 0xff0000);
		hostAddress |= ((address[0]<<24) & 0xff000000);
		hostAddress &= 0xffffffffL;
		
		long now = System.currentTimeMillis();
		// At the hour rollover the map is swapped for a fresh one before the old loaders are
		// finished, so new packets start fresh hourly loaders. The check on lastHour is repeated
		// under the lock, so only one thread handles the rollover.
		if(now>lastHour) {
			synchronized(this) {
				if(now>lastHour) {
					if(loadersMap.size() > 0) {
						logger.info("Reinit loaders map..");
						Map<Integer, BaseLoader> loadersMap = this.loadersMap;
						this.loadersMap = Collections.synchronizedMap(new HashMap<Integer, BaseLoader>());
						finishLoad(loadersMap);
					}
					lastHour = getLastHour();
				}
			}
		}

		Source source = ss.getAddressSource(hostAddress);
		
		if(source != null)
		{
			BaseLoader loader = loadersMap.get(source.getId());
			if(loader == null) {
				// Double-checked creation under this lock ensures a source gets a single loader
				// for the hour.
				synchronized(this) {
					loader = loadersMap.get(source.getId());
					if(loader == null) {
						logger.info("Make new loader for "+source.getId());
						loader = new BaseLoader();
						loader.init(setup, source, new GregorianCalendar(), 0);
						BinaryLogLoadOut loadOut = new BinaryLogLoadOut(loader);
						loader.setLoadOut(loadOut);
						loadersMap.put(source.getId(), loader);
					}
				}
			}
			packetCount.getAndIncrement();
			// Counters count only packets from known sources; ignored packets are not included.
			flowCount.getAndAdd(packet.getFlowCount());
			FlowListLoadIn loadIn = new FlowListLoadIn(loader, packet);
			
			// start load flows
			loader.doLoad(null, loadIn);
        }
        else
        	logger.warn("Ignore packet from "+numericToTextFormat(address));
	}

	/**
	 * Reset counters for packets and flows to zero
	 * 
	 */
	public void resetCounters() {
		// These two resets are separate atomic operations, so a concurrent status read can see one
		// counter reset and the other not.
		flowCount.set(0);
		packetCount.set(0);
	}

	/**
	 * Get status of FlowLoader
	 * 
	 * @return String with information about flows and packets count
	 */
	public String getStatus() {
		StringBuffer result = new StringBuffer();
		result.append(" packets: ");
		result.append(packetCount);
		result.append("; flows: ");
		result.append(flowCount);
		
		return result.toString();
	}
}
