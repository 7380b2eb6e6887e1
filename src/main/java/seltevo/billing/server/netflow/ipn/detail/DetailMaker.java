/*
 * Runs a background thread that polls for detail creation tasks and hands each to a maker.
 * Month-period tasks go to a MonthFlowDetailMaker and all others go to the FlowDetailMaker class
 * named in setup. BasicFlowDetailMaker is used instead when that class cannot be loaded or
 * initialised. The constructor starts the thread at minimum priority, and it loops forever, taking
 * a pooled connection for each poll.
 */
package seltevo.billing.server.netflow.ipn.detail;

import seltevo.billing.server.ipn.bean.DetailCreateTask;
import seltevo.billing.server.ipn.bean.DetailCreateTaskManager;

import java.sql.Connection;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.logging.NestedContext;

public class DetailMaker extends Thread
{
	private Logger logger = Logger.getLogger( DetailMaker.class );
	private Setup setup;
	private String sources;
	private int mid;
	private FlowDetailMaker detailMaker;
	private MonthFlowDetailMaker monthDetailMaker;
	
	public DetailMaker( Setup setup )
	{
		logger.info( "Starting detail maker..." );

		this.setup=setup;
		// "process.sources" wins over "sources", and "0" is used when neither is set.
		sources = setup.get("process.sources", setup.get("sources","0"));
		mid = setup.getInt("collector.mid", 0);
		
		try
		{
			detailMaker = Class.forName( setup.get("ipn.collector.detail.class", BasicFlowDetailMaker.class.getName()) ).asSubclass( FlowDetailMaker.class ).newInstance();
			detailMaker.init( setup );
		}
		catch( Exception e )
		{
			logger.error( e.getMessage(), e );
			detailMaker = new BasicFlowDetailMaker();
			detailMaker.init( setup );
		}

		monthDetailMaker = new MonthFlowDetailMaker();
		monthDetailMaker.init( setup );

		setPriority( Thread.MIN_PRIORITY );
		// All fields are set before start(), so run() sees them initialised.
		start();
	}


	public void run()
	{
		NestedContext.push( "detail" );
		logger.info( "Started detail maker..." );
		while( true )
		{
			try
			{
				boolean taskWas = false;

				Connection con = setup.getDBConnectionFromPool();
				DetailCreateTask task = null;
				try
				{
					DetailCreateTaskManager taskManager = new DetailCreateTaskManager( con, mid );
					task = taskManager.getNextTask( this.sources );
					taskWas = task != null;
					if( taskWas )
					{
						logger.info( "Starting detail task..." );
						if( !task.isMonthPeriod() )
						{
							detailMaker.createDetail( setup, con, task );
						}
						else
						{
							monthDetailMaker.createDetail( setup, con, task ); 
						}
					}
				}
				catch( Throwable e )
				{
					logger.error( e.getMessage(), e );
				}
				finally
				{
					ServerUtils.closeConnection( con );
				}

				// Sleeps 5 seconds only when no task was found, so queued tasks run back to back.
				if( !taskWas )
				{
					sleep( 5000 );
				}
			}
			catch( Exception e )
			{
				logger.error( e.getMessage(), e );
			}
		}
	}	
}
