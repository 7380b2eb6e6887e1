/*
 * Starts the IPN flow collector from a properties setup, or sends one command to a running
 * collector over its UDP admin port. The constructor checks the module id and log directory,
 * exiting with codes 3, 4 or 5 on failure. It then builds one hourly data logger that all capture
 * paths share. When loading is enabled, it opens a flow listener per configured port and can
 * schedule SNMP polling, each with its own or a shared SourceSelector gathered into one list. The
 * task generator and admin port listener receive that list, and the selectors are started only
 * after both exist. main sends "start" to the constructor and any other first argument to
 * executeCommand.
 */
package seltevo.billing.server.netflow.ipn;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.netflow.ipn.detail.DetailMaker;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.kernel.admin.server.errorlog.DatabaseCheckTask;
import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogEntry;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogger;
import ru.seltevo.bgbilling.kernel.network.datalog.snmp.SnmpWorker;
import ru.seltevo.bgbilling.kernel.network.flow.SnmpFlowRecord;
import ru.seltevo.bgbilling.modules.ipn.collector.FlowListenerWorkerContext;
import ru.seltevo.bgbilling.modules.ipn.collector.IPNFlowListener;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.logging.LoggingPrintStream;
import ru.seltevo.common.logging.NestedContext;
import ru.seltevo.common.model.Idable;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerThreadFactory;

/**
 * Netflow collector and loader
 * 
 */
public class Collector
{
    private static final Logger logger = Logger.getLogger( Collector.class );
    
    private Processor processor = null;

    /**
     * Constructor with setup from properties files
     * 
     * @param setup
     */
    public Collector(NetFlowSetup setup) 
    {
    	LoggingPrintStream.assignToOutput();
    	
    	// An app.name system property wins; otherwise BGIPNCollector is stored before AlarmSender
    	// reads the setup.
    	setup.set("app.name", System.getProperty("app.name", "BGIPNCollector"));
    	AlarmSender.initSender(setup);
        // добавляем проверку состояния нашей БД
    	AlarmSender.registerAlarmTask(new DatabaseCheckTask());
        
        logger.info( "Starting flow collector for IPN..." );
        
        // проверка идентификатора модуля
        if( setup.getModuleID() < 0 )
        {
        	logger.error( "incorrect collector.mid!" );
            System.exit( 3 );
        }

        String logDir = setup.get( "log.dir", null );
        
        if( Utils.isBlankString( logDir ) )
        {
        	logger.error( "log.dir is not defined in properties" );
            System.exit( 4 );
        }
        
        File logDirFile = new File( logDir );
        
        if( !logDirFile.exists() || !logDirFile.isDirectory() )
        {
        	logger.error( "Datalog directory " + logDir + " not exist or is not directory" );
        	System.exit( 5 );
        }
        
        int portAdmin = setup.getInt("port.admin", 2003);
        
        // load and process are integer flags where any value above 0 means on; generate.task
        // defaults to whatever load resolved to.
        boolean load	= setup.getInt("load", 0) > 0;
        boolean process = setup.getInt("process", 0) > 0;
        boolean generateTask = setup.getBoolean("generate.task", load);
        
        logger.info("Load => " + load + "; process => " + process + "; generateTask=" + generateTask);
        
        // Sets a static flag on SnmpFlowRecord, so it applies to every SNMP record in this
        // process.
        SnmpFlowRecord.FIX_OVERFLOW = setup.getInt( "collector.capture.snmp.fixZeroOverflow", 0 ) > 0;
        
        // A single-thread scheduled pool, handed only to the data logger.
        ScheduledExecutorService threadPool = Executors.newScheduledThreadPool(1, new WorkerThreadFactory("hrlydtlggr", "flowListener", null));
        
        // newEntry creates the per-source, per-hour log entry. When it runs on a flow listener
        // worker thread, that thread's FlowListenerWorkerContext supplies extra DataLog
        // parameters; on any other thread, such as the SNMP poller, parameters are null.
        IPHourlyDataLogger dataLogger = new IPHourlyDataLogger( setup, threadPool )
		{
			@Override
			protected IPHourlyDataLogEntry newEntry( ParameterMap setup, Idable idable, Calendar hour ) throws IOException
			{
				Source source = (Source)idable;
				String type = Source.typeToName( source.getType() );
				ThreadContext context = ThreadContext.get();
				
				Map<DataLog.Parameter<?>, Object> parameters;
				if( context instanceof FlowListenerWorkerContext )
				{
					FlowListenerWorkerContext listenerContext = (FlowListenerWorkerContext)context;
					parameters = listenerContext.getParameters();
				}
				else
					parameters = null;
				
				return new IPHourlyDataLogEntry( setup, "log.dir", source.getId(), source.getConfig(), type, hour, parameters );
			}
		};
		
        List<IPNFlowListener> listeners = new ArrayList<IPNFlowListener>();
		List<SourceSelector> sourceSelectors = new ArrayList<SourceSelector>();
		
		// process.sources falls back to sources, and is null when neither key is set.
		String sources = setup.get( "process.sources", setup.get( "sources", null) );
		
        SourceSelector ss = null, processSourceSelector = null;
        
        if (sources != null) {
        	// With sources present, this selector serves processing with type ids 3, 30, 31 and 4.
        	// It is also reused as ss for the port.netflow listener and handed to the admin port
        	// as processSourceSelector.
        	processSourceSelector = ss = new SourceSelector( "process.sources", setup, sources, 3, 30, 31, 4 );
    		sourceSelectors.add( ss );
        }

        if(load)
        {
            int packetBufferSize = setup.getInt( "netflow.receive.buffer.capacity", 1024 * 1024 * 4 );
            // Each legacy netflow.* key is read first, then the matching collector.capture.flow.*
            // key overrides it. With neither set, the buffer is 4 MiB, the socket buffer 512 KiB,
            // and there are 8 threads.
            packetBufferSize = setup.getInt( "collector.capture.flow.buffer.capacity", packetBufferSize );
            int socketBufferSize = setup.getInt( "netflow.receive.socket.buffer.size", 512 * 1024 );
            socketBufferSize = setup.getInt( "collector.capture.flow.socket.buffer.capacity", socketBufferSize );
            int packetWorkersCount = setup.getInt( "netflow.thread.count", 8 );
            packetWorkersCount = setup.getInt( "collector.capture.flow.thread.count", packetWorkersCount );
            
            
        	int portNetFlow = setup.getInt("port.netflow", -1);
        	if(portNetFlow > 0)
        	{
        		// Without configured sources, a selector for type ids 3 and 4 is created only
        		// here, when port.netflow is positive.
        		if (ss == null) {
        			ss = new SourceSelector( "process.sources", setup, sources, 3, 4 );
	        		sourceSelectors.add( ss );
        		}
        		
    			listeners.add( addFlowListener( 0, // index
						setup, dataLogger, ss, portNetFlow,
						setup, // params
						packetWorkersCount, packetBufferSize, socketBufferSize,
						sourceSelectors, true ) ); // old
        	}
        	
        	// Each indexed sub-map describes one extra listener, whose port is the sub-map's value
        	// under the empty key. Entries with no positive port are skipped. These listeners use
        	// the non-old path, so each needs a type and gets its own selector.
        	Map<Integer, ParameterMap> values = setup.subIndexed( "collector.capture.flow.port." );
        	for( Map.Entry<Integer, ParameterMap> e : values.entrySet() )
        	{
        		ParameterMap params = e.getValue();
        		
        		portNetFlow = params.getInt( "", -1 );
        		if( portNetFlow > 0 )
        		{
        			listeners.add( addFlowListener( e.getKey(),
							setup, dataLogger, ss, portNetFlow, params,
							packetWorkersCount, packetBufferSize, socketBufferSize,
							sourceSelectors, false ) ); // !old
    			}
        	}
        	
        	if( setup.getInt( "collector.capture.snmp", 0 ) > 0 )
        	{
        		ParameterMap params = setup.sub( "collector.capture.snmp." );
        		
        		// SNMP sources default to the process sources resolved above.
        		String snmpSources = params.get( "sources", sources );
        		SourceSelector snmpSourceSelector = new SourceSelector( "collector.capture.snmp.sources", setup, snmpSources, 5 );
        		sourceSelectors.add( snmpSourceSelector );
        				
        		SnmpWorker snmpWorker = new IPNSnmpWorker( setup, snmpSourceSelector, dataLogger );
        		
        		ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor( 1 );
        		// The first poll runs 5 seconds after start, then every period seconds, 60 by
        		// default.
        		scheduledExecutorService.scheduleAtFixedRate(
        				snmpWorker,
        				5,
        				params.getLong( "period", 60 ),
        				TimeUnit.SECONDS
        		);
            }
		}
        
        // заполнение таблицы с генерируемыми тасками 
        TaskGenerator taskGenerator = new TaskGenerator( setup, sourceSelectors, dataLogger, generateTask );
        
        // процессинг
        if( process )
        {
    		// processor stays null unless process is on, and is passed to the admin listener
    		// either way.
    		processor = new Processor( setup );
    	}
        
        // создание порта администратора для управления коллектором
        new AdminPortListener( listeners, dataLogger, setup, portAdmin, taskGenerator, processSourceSelector, processor );
        
    	// Selectors are started only after every listener, the task generator and the admin port
    	// hold references to them.
    	for( SourceSelector sourceSelector : sourceSelectors )
    	{
    		sourceSelector.start();
    	}
        
    	// Detail generation is on unless process.detail is explicitly false.
    	if( setup.getBoolean( "process.detail", true ))
    	{
    		// запуск таска генерации детализации 
    		new DetailMaker( setup );
    	}
    }

	/**
	 * Builds, starts and returns one flow listener. Per-port keys buffer.capacity,
	 * socket.buffer.capacity and thread.count override the global values passed in. The old path
	 * keeps the shared selector ss. The new path validates the type and always creates and
	 * registers a dedicated selector.
	 */
	private IPNFlowListener addFlowListener( int index, NetFlowSetup setup,
			IPHourlyDataLogger dataLogger, SourceSelector ss, int port, ParameterMap params,
			int buffersCount, int packetBufferSize, int socketBufferSize,
			List<SourceSelector> sourceSelectors, boolean old)
	{
		logger.info( "Starting FlowListener on port " + port + " [recv_buf_size=" + packetBufferSize + "]" );
		
		// A listener with no sources key gets "0".
		String sources = params.get( "sources", "0" );
		packetBufferSize = params.getInt( "buffer.capacity", packetBufferSize );
		socketBufferSize = params.getInt( "socket.buffer.capacity", socketBufferSize );
		buffersCount = params.getInt( "thread.count", buffersCount );
		
		Source.Type sourceType = null;
		if( old )
		{
            if( !sources.equals( setup.get( "sources", "0") ) )
            {
    	        // A selector is built only when the listener's sources differ from the global
    	        // sources, using the same type ids as the process selector.
    	        ss = new SourceSelector( "collector.capture.flow.port." + index + " (sources)", setup, sources, 3, 30, 31, 4 );
                sourceSelectors.add( ss );
            }
		}
		else
		{
			try
			{
				// valueOf throws for an empty or unknown name. The catch below leaves sourceType
				// null, so the null check reports both unknown and unsupported types.
				sourceType = Source.Type.valueOf( params.get( "type", "" ) );
				switch( sourceType )
				{
					case netflow:
					case sflow:
					case netflow9:
					case ipfix:
						break;
	
					// Any other enum constant is rejected by nulling it, which falls through to
					// the error below.
					default:
						sourceType = null;
						break;
				}
			}
			catch( Exception e )
			{}
			
			if( sourceType == null )
			{
				logger.error( "collector.capture.flow.port." + index + ".type=" + params.get( "type", null ) + " (must be 'netflow' or 'sflow' or 'netflow9' or 'ipfix')" );
				// Throwing here escapes the constructor, and main then exits with code 1.
				throw new IllegalArgumentException( "type=" + params.get( "type", null ) );
			}
	
	        ss = new SourceSelector( "collector.capture.flow.port." + index, setup, sources, sourceType.typeId );
            sourceSelectors.add( ss );
		}
        // Enables capture checking on whichever selector this listener ends up using, shared or
        // dedicated.
        ss.setCaptureCheck( true );
        
        // the old port.netflow listener has no type setting and receives netflow
        IPNFlowListener l = IPNFlowListener.newInstance( setup, port, buffersCount, packetBufferSize, socketBufferSize, ss, dataLogger, sourceType != null ? sourceType.typeId : Source.Type.netflow.typeId, sources );
        	
        // init must complete before startListener begins receiving.
        l.init();
        l.startListener();
        
        return l;
	}

    /**
     * Main class to start netflow loader
     * 
     * @param args
     */
	@SuppressWarnings("resource")
	public static void main( String[] args )
	{
		// Before dispatching, main reads only the admin port, default 2003, so a command reaches
		// the same port the running collector listens on.
		NestedContext.push( "collector" );

		Preferences setup = new DefaultSetup( "netflow_ipn" );
		int portAdmin = setup.getInt("port.admin", 2003);

		if(args.length > 0)
		{
			if(args[0].trim().equals("start"))
			{
				try
				{
					// The setup is registered globally through Setup.setSetup before the
					// constructor runs. Any exception during startup is printed, and the process
					// exits with status 1.
					NetFlowSetup setup2 = new NetFlowSetup( "netflow_ipn" );
					
					Setup.setSetup( setup2 );
					new Collector( setup2 );
				}
				catch(Exception e)
				{
					e.printStackTrace();
					System.exit( 1 );
				} 
			} 
			else 
			{
				executeCommand(args, portAdmin);
			}
		} 
		else 
		{ 
			showHelp(); 
		}
	}

    /**
     * Stops a running collector by passing "stop" through main to the admin port.
     */
    public static void exit()
    {
        String[] cmd = new String[] { "stop" };

        main( cmd );
    }

    /**
     * Execute command
     * 
     * @param args
     * @param port
     */
    private static void executeCommand(String[] args, int port) 
    {
    	try 
    	{
    		StringBuffer command = new StringBuffer(args[0]);

    		for(int i = 1; i < args.length; i++) 
    		{
    			command.append(" ");
    			command.append(args[i]);
    		}
    		
    		byte[] data = command.toString().getBytes( "ISO-8859-1" );
    		
    		DatagramPacket packet = new DatagramPacket(data, data.length);
    		packet.setAddress( InetAddress.getByName("127.0.0.1") );
    		packet.setPort(port);
    		
    		DatagramSocket socket = new DatagramSocket();
    		socket.send(packet);
    		
    		byte[] buffer = new byte[1000000];
    		DatagramPacket responsePacket = new DatagramPacket(buffer, buffer.length);
    		socket.setSoTimeout(10000); // 10 sec
    		
    		socket.receive(responsePacket);
    		
    		socket.close();
    		
    		System.out.println( new String( responsePacket.getData(), 0, responsePacket.getLength(), "ISO-8859-1" ) );
    	} 
    	catch(Exception ex) 
    	{  ex.printStackTrace(); }
    }
    
	/**
	 * Show short help page
	 * 
	 */
	private static void showHelp() {
		// Printed when no arguments are given.
		StringBuffer sb = new StringBuffer();
		sb.append("\nUsage: [start|stop|status|save|help]");
		sb.append("\nParameters:");
		sb.append("\n\t help                                      - show this help");
		sb.append("\n\t start                                     - starting NetFlow collector");
		sb.append("\n\t stop                                      - stopping NetFlow collector");
		sb.append("\n\t status                                    - current status");
		sb.append("\n\t isload <source_id> <yyyy-MM-dd-HH>        - mark source is load");
		sb.append("\n\t save <source_id> <yyyy-MM-dd-HH> <path>   - save binary log to text on path");
		sb.append("\n\t sourcelist                                - get ip and source id list for external loader");
		
		
		System.out.println(sb.toString());
	}
}
