/*
 * Delegates flow detail work to a FlowDetailMaker produced by a BeanShell script. The script is
 * sourced into an Interpreter, and its newFlowDetailMaker method returns the maker that then
 * receives createDetail and the other detail calls; sendAlarm stays with the base class. The
 * interpreter is built at init when the "ipn.collector.detail.bsh.cashe" setting is 1. Otherwise
 * the first createDetail builds it.
 */
package seltevo.billing.server.netflow.ipn.detail;

import seltevo.billing.server.ipn.bean.DetailCreateTask;

import bsh.Interpreter;

import java.io.File;
import java.sql.Connection;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;

public class BshFlowDetailMaker extends FlowDetailMaker
{
 
	private static final Logger logger = Logger.getLogger(BshFlowDetailMaker.class);

	private Interpreter interpreter;
	private FlowDetailMaker maker;

	@Override
	public void init(ParameterMap setup)
	{
			super.init(setup);
    
		// The default of 1 builds from the script at startup, so script errors are logged at once
		// rather than on the first task.
		if( setup.getInt( "ipn.collector.detail.bsh.cashe", 1 ) == 1 )
        {
        	newInterpreter(setup);
        }
  	
	}
	

  	private void newInterpreter( ParameterMap setup )
    {
  	  	Interpreter result;
  	  	FlowDetailMaker maker;
  	    try
  	    {
  	    	result = new Interpreter();
  	    	result.source( setup.get("ipn.collector.detail.bsh.file", "ipn_detail.bsh") );
  	    	// Calls the script's no-argument newFlowDetailMaker and casts its result; a result of
  	    	// another type throws ClassCastException, which lands in the catch.
  	    	maker = (FlowDetailMaker) result.getNameSpace().getMethod( "newFlowDetailMaker", new Class[]{}).invoke(new Object[0], result );
  	    	interpreter = result;
  	    	this.maker = maker; 
  	    }
  	    catch( Exception e )
  	    {
  	    	logger.error( e.getMessage(), e );
  	    	// Both fields are reset together, so a failed build leaves interpreter null and the
  	    	// next createDetail tries the script again.
  	    	interpreter = null;
  	    	this.maker = null;
  	    }
    }	
  	
	@Override
	public void createDetail( DefaultServerSetup setup, Connection con, DetailCreateTask task ) throws Exception 
	{
		// Once built, the interpreter is kept, so after a successful build the script is not
		// sourced again.
		if (interpreter == null)
        {
        	newInterpreter(setup);
        }
        maker.createDetail( setup, con, task );
	}
	
	@Override
	protected void sendDetailImpl(
		final DefaultServerSetup setup,
		final Connection con, 
		final DetailCreateTask task, 
		final RowSelector selector,
		final Iterable<IPHourlyDataLog> dataLogs,
		final StringBuilder messageTxt,
		final String subject 
	) throws Exception
	{
		maker.sendDetailImpl(setup, con, task, selector, dataLogs, messageTxt, subject);
	}

	@Override
	protected void sendDetail(
		final DefaultServerSetup setup, 
		final Connection con, 
		final DetailCreateTask task, 
		final RowSelector selector,
		final Iterable<IPHourlyDataLog> dataLogs,
		final String subject 
	) throws Exception
	{
		maker.sendDetail(setup, con, task, selector, dataLogs, subject);
	}

	@Override
	protected StringBuilder getMessageBody(DetailCreateTask task) 
	{
		return maker.getMessageBody(task);
	}

	@Override
	protected File getTempDirectory( ParameterMap setup, String taskId )
	{
		return maker.getTempDirectory(setup, taskId);
	}
	
	@Override
	protected void sendAlarm(String subject, String reason)
	{
		super.sendAlarm(subject, reason);
	}
	
}
