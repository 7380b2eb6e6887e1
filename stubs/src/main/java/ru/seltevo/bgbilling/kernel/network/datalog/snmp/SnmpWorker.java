// Stand-in for the billing host's SnmpWorker: each run reads ifInOctets/ifOutOctets of the sources' interfaces
// (westhawk SNMP v1; source config snmp.port, default 161, and snmp.community, default public) and logs the
// octets passed since the previous run.
package ru.seltevo.bgbilling.kernel.network.datalog.snmp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.netflow.ipn.NetFlowSetup;
import seltevo.billing.server.netflow.ipn.SourceSelector;
import uk.co.westhawk.snmp.pdu.BlockPdu;
import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.AsnUnsInteger;
import uk.co.westhawk.snmp.stack.PduException;
import uk.co.westhawk.snmp.stack.SnmpContext;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogger;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.SnmpFlowRecord;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public abstract class SnmpWorker
	implements Runnable
{
	private static final Logger logger = Logger.getLogger( SnmpWorker.class );
	private static final String IF_IN_OCTETS = "1.3.6.1.2.1.2.2.1.10.";
	private static final String IF_OUT_OCTETS = "1.3.6.1.2.1.2.2.1.16.";

	protected final NetFlowSetup setup;
	private final SourceSelector ss;
	private final IPHourlyDataLogger dataLogger;
	/** "sourceId:iface" -> last counters */
	private final Map<String, SnmpFlowRecord> records = new HashMap<String, SnmpFlowRecord>();

	public SnmpWorker( NetFlowSetup setup, SourceSelector ss, IPHourlyDataLogger dataLogger )
	{
		this.setup = setup;
		this.ss = ss;
		this.dataLogger = dataLogger;
	}

	protected abstract Map<Integer, List<Long>> getIfacesForSource();

	public void run()
	{
		try
		{
			Map<Integer, List<Long>> ifaces = getIfacesForSource();
			for( Source source : ss.getSourceList() )
			{
				List<Long> list = ifaces.get( source.getId() );
				if( list != null && list.size() > 0 )
				{
					poll( source, list );
				}
			}
		}
		// an exception would end the periodic runs
		catch( Exception e )
		{
			logger.error( e.getMessage(), e );
		}
	}

	private void poll( Source source, List<Long> ifaces )
		throws Exception
	{
		ParameterMap config = setup.inherit( new Preferences( Utils.maskNull( source.getConfig() ), "\n" ) );
		SnmpContext context = new SnmpContext( source.getHostOrDir(), config.getInt( "snmp.port", 161 ) );
		context.setCommunity( config.get( "snmp.community", "public" ) );
		try
		{
			for( Long iface : ifaces )
			{
				BlockPdu pdu = new BlockPdu( context );
				pdu.setPduType( BlockPdu.GET );
				pdu.addOid( IF_IN_OCTETS + iface );
				pdu.addOid( IF_OUT_OCTETS + iface );
				AsnObject[] values;
				try
				{
					values = pdu.getResponseVariables();
				}
				// the agent's error for an interface it lacks ("No such name") leaves it without counters
				catch( PduException e )
				{
					values = null;
				}
				if( values == null || values.length < 2 || !(values[0] instanceof AsnUnsInteger) || !(values[1] instanceof AsnUnsInteger) )
				{
					logger.warn( "No counters of iface " + iface + " from " + source );
					continue;
				}
				String key = source.getId() + ":" + iface;
				SnmpFlowRecord record = records.get( key );
				if( record == null )
				{
					records.put( key, record = new SnmpFlowRecord( iface.intValue() ) );
				}
				for( Data data : record.update( System.currentTimeMillis(), ((AsnUnsInteger)values[0]).getValue(),
					((AsnUnsInteger)values[1]).getValue() ) )
				{
					dataLogger.add( source, data );
				}
			}
		}
		finally
		{
			context.destroy();
		}
	}
}
