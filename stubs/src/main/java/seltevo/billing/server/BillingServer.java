// Stand-in for the billing server (kernel): reads its settings, connects to the database, starts the module and
// serves it on loopback with embedded Jetty (/executer for the desktop client, /webexecuter for the contract's web
// cabinet, /bgbilling/xsl/ the module's stylesheets for the mail dispatch), publishes the module's web services with JAX-WS, runs the queued run-tasks in a background thread,
// and from the command line runs a scheduled task once, fires a contract event, or runs the mail dispatch.
//   BillingServer <settings> [start]
//   BillingServer <settings> task <TaskClass> [key=value ...]
//   BillingServer <settings> event <Event> [key=value ...]
//   BillingServer <settings> dispatch [dd.MM.yyyy]
// Settings (<settings>.properties): db.url, db.user, db.pass, server.port (default 8080), ws.port (default
// server.port + 1), module.id (default 1). The host's sign-in is not rebuilt: desktop requests act as user 1.
package seltevo.billing.server;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.object.bean.ModuleEntity;
import seltevo.billing.server.mail.bean.DispatchManager;
import seltevo.billing.server.mail.bean.UserDispatch;
import seltevo.billing.server.script.bean.event.CommonEvent;
import seltevo.billing.server.script.bean.event.Event;
import seltevo.billing.server.script.bean.event.EventProcessor;
import seltevo.billing.server.script.bean.event.system.ContractCloseEvent;
import seltevo.billing.server.script.bean.event.system.ContractCreateEvent;
import seltevo.billing.server.script.bean.event.system.ContractDeleteEvent;
import seltevo.billing.server.script.bean.event.system.ContractWrapEvent;
import seltevo.billing.server.script.bean.event.system.ObjectMoveEvent;
import seltevo.billing.server.service.bean.BGModule;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.task.TaskBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.Endpoint;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.base.server.action.Action;
import ru.seltevo.bgbilling.kernel.base.server.ws.AbstractService;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class BillingServer
{
	private static final Logger log = Logger.getLogger( BillingServer.class );

	/** The module's web services, as its descriptor lists them. */
	private static final String[] WEB_SERVICES = { "ru.seltevo.bgbilling.modules.ipn.server.WSIpListImpl",
		"ru.seltevo.bgbilling.modules.ipn.server.WSRuleTypeLogImpl" };

	/** Desktop requests act as this user. */
	private static final int USER_ID = 1;

	private final Setup setup;
	private final int mid;
	private String moduleName;
	private ModuleBase module;
	private Server server;
	private final List<Endpoint> endpoints = new ArrayList<Endpoint>();
	private Thread runTaskThread;

	public BillingServer( Setup setup )
	{
		this.setup = setup;
		this.mid = setup.getInt( "module.id", 1 );
	}

	public static void main( String[] args )
		throws Exception
	{
		Setup setup = new Setup( args[0].replaceFirst( "\\.properties$", "" ) );
		Setup.setSetup( setup );
		BillingServer billing = new BillingServer( setup );
		billing.startModule();
		String command = args.length > 1 ? args[1] : "start";
		Map<String, String> params = new LinkedHashMap<String, String>();
		for( int i = "start".equals( command ) || "dispatch".equals( command ) ? 2 : 3; i < args.length; i++ )
		{
			int pos = args[i].indexOf( '=' );
			params.put( pos < 0 ? args[i] : args[i].substring( 0, pos ), pos < 0 ? "" : args[i].substring( pos + 1 ) );
		}
		if( "start".equals( command ) )
		{
			billing.start();
			billing.startRunTasks();
			log.info( "Billing server: http://127.0.0.1:" + billing.getPort() + "/executer" );
			billing.server.join();
		}
		else if( "task".equals( command ) )
		{
			billing.runTask( args[2], params );
		}
		else if( "event".equals( command ) )
		{
			System.out.println( billing.fireEvent( args[2], params ) );
		}
		else if( "dispatch".equals( command ) )
		{
			billing.dispatch( args.length > 2 ? TimeUtils.parseCalendar( args[2], TimeUtils.FORMAT_DATE ) : new GregorianCalendar() );
		}
		System.exit( 0 );
	}

	/** Looks the module up and starts it as the kernel does. */
	public void startModule()
		throws Exception
	{
		Connection con = setup.getDBConnectionFromPool();
		final BGModule bgModule = new ModuleAndServiceManager( con ).getModule( mid );
		moduleName = bgModule.getName();
		module = Utils.newInstance( "seltevo.billing.server." + moduleName + ".Module", ModuleBase.class );
		module.con = con;
		module.start( new InitialContext( true )
		{
			@Override
			public Object lookup( String name )
				throws NamingException
			{
				return "module".equals( name ) ? bgModule : null;
			}
		} );
		EventProcessor.getProcessor().addModule( mid, module );
	}

	/** Serves /executer and /webexecuter and publishes the web services. */
	public void start()
		throws Exception
	{
		int port = setup.getInt( "server.port", 8080 );
		server = new Server();
		ServerConnector connector = new ServerConnector( server );
		connector.setHost( "127.0.0.1" );
		connector.setPort( port );
		server.addConnector( connector );
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet( new ServletHolder( new HttpServlet()
		{
			@Override
			protected void service( HttpServletRequest req, HttpServletResponse resp )
				throws IOException
			{
				executer( req, resp );
			}
		} ), "/executer" );
		context.addServlet( new ServletHolder( new HttpServlet()
		{
			@Override
			protected void service( HttpServletRequest req, HttpServletResponse resp )
				throws IOException
			{
				webexecuter( req, resp );
			}
		} ), "/webexecuter" );
		context.addServlet( new ServletHolder( new HttpServlet()
		{
			@Override
			protected void doGet( HttpServletRequest req, HttpServletResponse resp )
				throws IOException
			{
				URL xsl = module.getClass().getResource( req.getPathInfo().substring( 1 ) );
				if( xsl == null || !req.getPathInfo().endsWith( ".xsl" ) )
				{
					resp.sendError( HttpServletResponse.SC_NOT_FOUND );
					return;
				}
				resp.setContentType( "text/xml" );
				try( InputStream in = xsl.openStream() )
				{
					in.transferTo( resp.getOutputStream() );
				}
			}
		} ), "/bgbilling/xsl/*" );
		server.setHandler( context );
		server.start();

		int wsPort = setup.getInt( "ws.port", port + 1 );
		for( String className : WEB_SERVICES )
		{
			AbstractService service = Utils.newInstance( className, AbstractService.class );
			service.init( setup.getDBConnectionFromPool(), mid );
			String name = service.getClass().getInterfaces()[0].getSimpleName();
			endpoints.add( Endpoint.publish( "http://127.0.0.1:" + wsPort + "/" + moduleName + "/" + name, service ) );
		}
	}

	/** Runs the queued run-tasks in a background thread. */
	public void startRunTasks()
	{
		runTaskThread = new Thread( "run-task" )
		{
			@Override
			public void run()
			{
				while( !isInterrupted() )
				{
					Connection con = setup.getDBConnectionFromPool();
					try
					{
						new RunTaskDataManager( con ).runTasks( setup );
						Thread.sleep( 5000 );
					}
					catch( InterruptedException e )
					{
						return;
					}
					catch( Exception e )
					{
						log.error( e.getMessage(), e );
					}
					finally
					{
						ServerUtils.closeConnection( con );
					}
				}
			}
		};
		runTaskThread.setDaemon( true );
		runTaskThread.start();
	}

	public int getPort()
	{
		return ( (ServerConnector)server.getConnectors()[0] ).getLocalPort();
	}

	public void stop()
		throws Exception
	{
		if( runTaskThread != null )
		{
			runTaskThread.interrupt();
		}
		for( Endpoint endpoint : endpoints )
		{
			endpoint.stop();
		}
		server.stop();
	}

	// actions

	/**
	 * The action class named name in the module's packages: <pkg><sub>Action<name> or <pkg>Action<name>;
	 * a host module's (load, contract) in seltevo.billing.server.<module>.action.
	 */
	private Object newAction( String moduleName, String name, String sub )
		throws Exception
	{
		String[] packages = this.moduleName.equals( moduleName ) ? module.getPackages() : new String[] { "seltevo.billing.server." + moduleName + "." };
		for( String pkg : packages )
		{
			for( String className : new String[] { pkg + sub + "Action" + name, pkg + "Action" + name } )
			{
				try
				{
					Class<?> c = Class.forName( className );
					if( ActionBase.class.isAssignableFrom( c ) || Action.class.isAssignableFrom( c ) )
					{
						return c.getDeclaredConstructor().newInstance();
					}
				}
				catch( ClassNotFoundException e )
				{
				}
			}
		}
		throw new BGException( "Действие не найдено: " + name );
	}

	/**
	 * Runs the request's action into a reply document under root; returns false when the action
	 * wrote the reply itself.
	 */
	private boolean runAction( HttpServletRequest req, HttpServletResponse resp, Connection con, Element root, String sub )
		throws Exception
	{
		Object action = newAction( req.getParameter( "module" ), req.getParameter( "action" ), sub );
		if( action instanceof ActionBase )
		{
			ActionBase old = (ActionBase)action;
			old.init( setup, req, resp, con, root, USER_ID );
			ActionConType type = action.getClass().getAnnotation( ActionConType.class );
			if( type != null && type.value() == 2 )
			{
				old.conSlave = setup.getDBSlaveConnectionFromPool();
			}
			try
			{
				old.doAction();
			}
			finally
			{
				if( old.conSlave != con )
				{
					old.conSlave.close();
				}
			}
			return !old.responseUsed && !resp.isCommitted();
		}
		Map<String, String> params = new HashMap<String, String>();
		for( Enumeration<String> e = req.getParameterNames(); e.hasMoreElements(); )
		{
			String name = e.nextElement();
			params.put( name, req.getParameter( name ) );
		}
		( (Action)action ).init( con, new ParameterMap( params ) );
		( (Action)action ).run( Utils.notBlankString( req.getParameter( "operation" ) ) ? req.getParameter( "operation" ) : "execute", root );
		return true;
	}

	/** A user's error (BGException) is logged by its text, other faults with the stack. */
	private static void logError( Exception e )
	{
		if( e instanceof BGException )
		{
			log.info( e.getMessage() );
		}
		else
		{
			log.error( e.getMessage(), e );
		}
	}

	private static String errorText( Exception e )
	{
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	/** The desktop client's request: the reply document, or <data status="error">text</data>. */
	private void executer( HttpServletRequest req, HttpServletResponse resp )
		throws IOException
	{
		req.setCharacterEncoding( "UTF-8" );
		Document doc = XMLUtils.newDocument();
		Element root = doc.createElement( "data" );
		doc.appendChild( root );
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			if( !runAction( req, resp, con, root, "action." ) )
			{
				return;
			}
			if( !root.hasAttribute( "status" ) )
			{
				root.setAttribute( "status", "ok" );
			}
		}
		catch( Exception e )
		{
			logError( e );
			doc = XMLUtils.newDocument();
			root = doc.createElement( "data" );
			doc.appendChild( root );
			root.setAttribute( "status", "error" );
			root.setTextContent( errorText( e ) );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		try
		{
			resp.setContentType( "text/xml; charset=UTF-8" );
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
			transformer.transform( new DOMSource( doc ), new StreamResult( resp.getOutputStream() ) );
		}
		catch( Exception e )
		{
			throw new IOException( e );
		}
	}

	/**
	 * The contract's web cabinet: its menu (the module's WebMenu items), or a web action's reply turned
	 * into HTML with the module's XSLT. The contract comes from parameter cid.
	 */
	private void webexecuter( HttpServletRequest req, HttpServletResponse resp )
		throws IOException
	{
		req.setCharacterEncoding( "UTF-8" );
		resp.setContentType( "text/html; charset=UTF-8" );
		StringWriter html = new StringWriter();
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			int cid = Utils.parseInt( req.getParameter( "cid" ), -1 );
			if( req.getParameter( "action" ) == null )
			{
				Contract contract = new ContractManager( con ).getContractByID( cid );
				if( contract == null )
				{
					throw new BGException( "Договор не найден: " + cid );
				}
				WebMenuBase menu = Utils.newInstance( "seltevo.billing.server." + moduleName + ".WebMenu", WebMenuBase.class );
				menu.con = con;
				menu.moduleId = mid;
				menu.contract = contract;
				menu.moduleSetup = new ModuleSetup( con, mid );
				menu.addItems();
				html.write( "<html><body><h3>" + contract.getTitle() + "</h3><ul>" );
				for( String[] item : menu.items )
				{
					html.write( "<li><a href=\"webexecuter?module=" + item[2] + "&mid=" + mid + "&cid=" + cid + "&action=" + item[0] + "\">" + item[1] + "</a></li>" );
				}
				html.write( "</ul></body></html>" );
			}
			else
			{
				Document doc = XMLUtils.newDocument();
				Element root = doc.createElement( "data" );
				doc.appendChild( root );
				if( !runAction( req, resp, con, root, "action.web." ) )
				{
					return;
				}
				root.setAttribute( "module", moduleName );
				root.setAttribute( "action", req.getParameter( "action" ) );
				root.setAttribute( "mid", String.valueOf( mid ) );
				root.setAttribute( "cid", String.valueOf( cid ) );
				XMLUtils.xmlToHtml( doc, module.getClass().getResource( module.getWebXSLT() ).toString(), html, "UTF-8" );
			}
		}
		catch( Exception e )
		{
			logError( e );
			html = new StringWriter();
			html.write( "<html><body><p class=\"error\">" + errorText( e ) + "</p></body></html>" );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		resp.getWriter().write( html.toString() );
	}

	// commands

	/** Runs a scheduled task once: its class and its config as key=value pairs. */
	public void runTask( String className, Map<String, String> config )
	{
		StringBuilder text = new StringBuilder();
		for( Map.Entry<String, String> e : config.entrySet() )
		{
			text.append( e.getKey() ).append( '=' ).append( e.getValue() ).append( '\n' );
		}
		TaskBase task = Utils.newInstance( className, TaskBase.class );
		task.initTask( setup, 0, text.toString() );
		task.startTask();
	}

	/** Runs every active mail subscription's dispatch for the given time. */
	public void dispatch( Calendar time )
	{
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			for( UserDispatch dispatch : new DispatchManager( con ).getActiveDispatchList() )
			{
				dispatch.send( log, setup, time );
			}
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * Fires a contract event into the module as the host does (check mode first where the event has one)
	 * and returns what the module answered. Events and their parameters:
	 * ContractDelete cid [only_module=1]; ContractClose cid date; ContractWrap cid to_cid date_close date_open
	 * [objects=from:to,...]; ObjectMove cid object_id; ContractCreate cid date pattern=<xml file>;
	 * IpResourceDelete range_id; Lock cid; Unlock cid; Status cid; Export cid [current=1]; ObjectEntities object_id.
	 */
	public String fireEvent( String name, Map<String, String> params )
		throws Exception
	{
		int cid = Utils.parseInt( params.get( "cid" ), 0 );
		Connection con = setup.getDBConnectionFromPool();
		try
		{
			Event event;
			if( "ContractDelete".equals( name ) )
			{
				event = new ContractDeleteEvent( cid, "1".equals( params.get( "only_module" ) ) );
			}
			else if( "ContractClose".equals( name ) )
			{
				event = new ContractCloseEvent( cid, TimeUtils.convertStringToDate( params.get( "date" ) ) );
			}
			else if( "ContractWrap".equals( name ) )
			{
				Map<Integer, Integer> objects = new HashMap<Integer, Integer>();
				for( String pair : Utils.stringToList( params.get( "objects" ) ) )
				{
					String[] ids = pair.split( ":" );
					objects.put( Integer.valueOf( ids[0] ), Integer.valueOf( ids[1] ) );
				}
				event = new ContractWrapEvent( cid, Utils.parseInt( params.get( "to_cid" ), 0 ),
					TimeUtils.convertStringToDate( params.get( "date_close" ) ), TimeUtils.convertStringToDate( params.get( "date_open" ) ), objects );
			}
			else if( "ObjectMove".equals( name ) )
			{
				event = new ObjectMoveEvent( cid, Utils.parseInt( params.get( "object_id" ), 0 ) );
			}
			else if( "ContractCreate".equals( name ) )
			{
				Document pattern = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new File( params.get( "pattern" ) ) );
				event = new ContractCreateEvent( cid, TimeUtils.convertStringToDate( params.get( "date" ) ), pattern );
			}
			else if( "IpResourceDelete".equals( name ) )
			{
				CommonEvent common = new CommonEvent( 0, USER_ID );
				common.setParameter( "mid", mid );
				common.setParameter( "ipDeleted", "true" );
				common.setParameter( "rangeId", Utils.parseInt( params.get( "range_id" ), 0 ) );
				EventProcessor.getProcessor().processEvent( con, common );
				return common.getParameter( "deleteRejected" ) != null ? "Удаление запрещено модулем " + moduleName : "ok";
			}
			else if( "Lock".equals( name ) || "Unlock".equals( name ) )
			{
				Contract contract = new ContractManager( con ).getContractByID( cid );
				if( "Lock".equals( name ) )
				{
					module.lockService( con, mid, contract );
				}
				else
				{
					module.unlockService( con, mid, contract );
				}
				return module.getStatus( con, mid, cid );
			}
			else if( "Status".equals( name ) )
			{
				return module.getStatus( con, mid, cid );
			}
			else if( "Export".equals( name ) )
			{
				StringWriter out = new StringWriter();
				XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter( out );
				writer.writeStartElement( "tables" );
				module.serializeContract( cid, mid, writer, "1".equals( params.get( "current" ) ) );
				writer.writeEndElement();
				writer.close();
				return out.toString();
			}
			else if( "ObjectEntities".equals( name ) )
			{
				StringBuilder out = new StringBuilder();
				for( ModuleEntity entity : module.getObjectEntities( con, mid, Utils.parseInt( params.get( "object_id" ), 0 ) ) )
				{
					out.append( entity.getName() ).append( '\t' ).append( entity.getData() ).append( '\t' ).append( entity.getPeriod() )
						.append( '\t' ).append( entity.getComment() ).append( '\n' );
				}
				return out.toString();
			}
			else
			{
				throw new IllegalArgumentException( "Unknown event " + name );
			}

			if( !( event instanceof ObjectMoveEvent ) )
			{
				event.setCheck( true );
				EventProcessor.getProcessor().processEvent( con, event );
				if( event.getError() != null )
				{
					return event.getError();
				}
				event.setCheck( false );
			}
			EventProcessor.getProcessor().processEvent( con, event );
			return event.getError() != null ? event.getError() : "ok";
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
