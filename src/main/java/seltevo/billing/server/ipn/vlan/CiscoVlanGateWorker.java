/*
 * Drives a VLAN switch over telnet. doSync logs in with the gate keyword, turns off paging and
 * line width, enters enable mode with the "cfg.pswd" setting and then configuration mode, runs
 * doCommands, and exits. doCommands looks up each contract's VLAN on this gate and picks OPEN for
 * status 0, REMOVE for status 3 and CLOSE otherwise, sending the commands only when the VLAN is
 * positive. getRuleText is the hook that supplies the text passed to generateRule, and subclasses
 * narrow it.
 */
package seltevo.billing.server.ipn.vlan;

import seltevo.billing.server.ipn.GateWorker;
import seltevo.billing.server.ipn.UserStatus;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.VlanManager;
import seltevo.billing.server.util.telnet.TelnetSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.modules.ipn.server.bean.command.GateCommandUtil;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class CiscoVlanGateWorker extends GateWorker
{
	@Override
	protected void doSync() 
	{
		TelnetSession session = null;
		try
		{
			// шлюз
			final String host = gate.getHost();
			final int port = gate.getPort();

			// настройки
			Preferences gateSetup = new DefaultSetup( gate.getConfig(), "\r\n" );
			
			String pswdLogin = gate.getKeyword();
		
			String pswdCfg = gateSetup.get( "cfg.pswd", null );
			
			final int timeout = gateSetup.getInt( "timeout", 0 );
			
			StringBuffer result = new StringBuffer();
		
			if( log.isDebugEnabled() )
			{
				log.debug( gate.getId() + " gate: " + host + ":" + port );
			}

			session = new TelnetSession( host, port );

			session.setTimeout(timeout);
			
			// The prompt is switched before each step to match what the device prints next. The
			// password prompt ends in ":", user mode in ">", enable asks again with ":", and
			// privileged mode ends in "#".
			session.setLoginPromptSequence( ":" );
			session.connect();
			
			session.setLoginPromptSequence( ">" );
			result.append( session.doCommand( pswdLogin ) );
			// Paging and width are turned off so long output is not broken by pager prompts that
			// the prompt matcher would wait on.
			result.append( session.doCommand( "terminal length 0" ) );
			result.append( session.doCommand( "terminal width 0" ) );
			
			session.setLoginPromptSequence( ":" );
			result.append( session.doCommand("enable") );
			session.setLoginPromptSequence( "#" );
			result.append( session.doCommand( pswdCfg ) );
			
			result.append( session.doCommand( "configure terminal" ) ); 
	
			log.debug( "execute commands" );
			doCommands( session, result );
			
			// The first exit leaves configuration mode and waits for "#". The second is sent
			// without waiting, because the session closes after it.
			result.append( session.doCommand("exit") );
			
			session.doCommandAsync( "exit" );
			
			if( log.isDebugEnabled() )
			{
				log.debug( "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
				log.debug( result );
				log.debug( "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
			}	
			
			log.debug( "ok" );
		}
		catch( Exception e )
		{
			throw new RuntimeException( e );
		}
		finally
		{
			if( session != null )
			{
				try
				{
					session.disconnect();
				}
				catch( Exception ex )
				{
					log.error( ex.getMessage(), ex );
				}
			}
		}
	}

	private void doCommands( TelnetSession session, StringBuffer result ) throws Exception
	{
		for( UserStatus status : statusList )
		{
			log.debug( "status_cycle " );
			
			VlanManager manager = new VlanManager( mid, con );

			int gateId = gate.getId();
			// The VLAN is looked up on this gate's own id, not on an ancestor as in the SSH
			// worker.
			int vid = manager.getVlan( gateId, status.contractId );
			log.debug( "vid == " + vid );
			List<String> rules = null;
			
			if( status.status == 0 )
			{
				rules = getOpenRules( status, vid );
			}
			else if( status.status == 3 )
			{
				rules = getRemoveRules( status, vid );
			}
			else
			{
				rules = getCloseRules( status, vid );
			}
			
			// Rules are built for every status, but a contract whose VLAN id is zero or negative
			// is skipped entirely, whatever its status.
			if( vid > 0 ) 
			{
				for( String rule : rules )
					result.append( session.doCommand( rule ) );
			}
		}
	}

	private List<String> getOpenRules( UserStatus status, int vid )
	{
		return getRules( status, "\\[OPEN\\](.*)\\[/OPEN\\]", vid );
	}

	private List<String> getCloseRules( UserStatus status, int vid )
	{
		return getRules( status, "\\[CLOSE\\](.*)\\[/CLOSE\\]", vid );
	}
	
	private List<String> getRemoveRules( UserStatus status, int vid )
	{
		return getRules( status, "\\[REMOVE\\](.*)\\[/REMOVE\\]", vid );
	}
	
	/**
	 * Takes the text from the getRuleText hook and generates it when a rule type is set. It then
	 * cuts out the tagged block, removes CR characters, splits on LF and drops empty lines.
	 * "[CLOSE]\nvlan 10\n\n no x\n[/CLOSE]" gives ["vlan 10", " no x"], keeping leading spaces.
	 */
	private List<String> getRules( UserStatus status, String template, int vid )
	{
		String rule = getRuleText( status );
		
		if( status.ruleType != null )
		{
			rule = generateRule( rule, gateType, status.ruleType, vid );
		}
		
		Pattern pattern = Pattern.compile( template, Pattern.DOTALL );
		Matcher m = pattern.matcher( rule );
		
		if( m.find() )
			rule = m.group(1);
		
		rule = rule.replaceAll( "\r", "" );
		String[] parts = rule.split( "\n" );

		List<String> result = new ArrayList<String>();
		for( String part : parts )
		{
			if( !Utils.isEmptyString( part ) )
				result.add( part );
		}

		return result;
	}
	
	/**
	 * Overridable source of the text passed as addresses to generateRule; here it is the whole
	 * stored rule text.
	 */
	protected String getRuleText( UserStatus status )
	{
		String rule = status.rule.getRuleText();
		return rule;
	}
	
	/**
	 * Fills the template for this gate and rule type, setting {VID} only for a positive vid, and
	 * hands the addresses text to GateCommandUtil for expansion.
	 */
	public static String generateRule( String addresses, GateType gateType, RuleType ruleType, int vid )
	{
		String ruleText = GateCommandUtil.getRule( gateType, ruleType );
		Map<String, String> replacements = new HashMap<String, String>();
		
		/*	Заменяемые параметры
		 * 	{VID} - номер виртуальной сети
		 */
		
		if( vid > 0 )
			replacements.put( "\\{VID\\}", String.valueOf( vid ) );
		
		return GateCommandUtil.generateRule( ruleText, addresses, replacements, ruleType );
	}
}
