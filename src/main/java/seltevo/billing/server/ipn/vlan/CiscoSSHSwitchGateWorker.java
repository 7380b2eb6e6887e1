/*
 * Sends open or close commands for each contract to a switch over SSH. doSync logs in, enters
 * "configure", and for each status finds the nearest ancestor gate with a non-zero type, then asks
 * VlanManager for the contract's VLAN on that gate. Status 0 gets the OPEN block and any other
 * status gets the CLOSE block; no current device state is read first. generateRule fills the gate
 * type's template with {VID} plus address and port loops, and getRules cuts out the tagged block,
 * one command per line. Each command's output is appended to result.
 */
package seltevo.billing.server.ipn.vlan;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.GateWorker;
import seltevo.billing.server.ipn.UserStatus;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.VlanManager;
import seltevo.billing.server.util.ssh.SSHSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.modules.ipn.common.bean.CiscoRule;
import ru.seltevo.bgbilling.modules.ipn.server.bean.command.GateCommandUtil;
import ru.seltevo.bgbilling.modules.ipn.server.bean.command.LoopPattern;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class CiscoSSHSwitchGateWorker extends GateWorker
{
	@Override
	protected void doSync()
	{
		final String host = gate.getHost();
		final int port = gate.getPort();
		
		Preferences gateSetup = new DefaultSetup( gate.getConfig(), "\r\n" );
		String login = gateSetup.get( "login", "root" );
		// The timeout defaults to 0 and is handed to the SSH session unchanged.
		int timeout = gateSetup.getInt( "timeout", 0 );
		String pswd = gate.getKeyword();
		
		if( log.isDebugEnabled() )
		{
			log.debug( new StringBuilder().append( " gate: " ).append( host ).append( ':' )
				.append( port ).append( " login: " ).append( login ).toString() );
		}

		SSHSession session = null;
		StringBuffer result = new StringBuffer();
		
		try
		{
			session = new SSHSession( host, port, login, pswd );
			session.setTimeout( timeout );
			session.connect();
			
			result.append( session.command( "configure" ) );

			// A single manager is used for all statuses, built from the worker's module id and
			// database connection.
			VlanManager manager = new VlanManager( mid, con );
			
			for( UserStatus status : statusList )
			{
				Gate parent = gate;

				// ищем ближайший родительский шлюз с ненулевым типом
				while( ( ( parent = parent.getParent() ) != null ) && ( parent.getTypeId() == 0 ) )
					;
				
				// -1 is kept when there is no typed ancestor; generateRule substitutes {VID} only
				// for positive values, so the placeholder is then left as is.
				int vid = -1;
				
				if( parent != null )
				{
					int vlan_gate = parent.getId();
					vid = manager.getVlan( vlan_gate, status.contractId );
				}
				
				if( status.status == 0 )
				{
					for( String rule : getOpenRules( status, vid ) )
						result.append( session.command( rule ) );
				}
				else
				{
					for( String rule : getCloseRules( status, vid ) )
						result.append( session.command( rule ) );
				}
			}
			
			result.append( session.command( "exit" ) );
		}
		catch( Exception e )
		{
			// The error is logged and rethrown; a failure in disconnect is only logged, so it does
			// not replace the original exception.
			log.error( "", e );
			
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
				catch( BGException e )
				{
					log.error( e );
				}
			}
		}
	}
	
	private String[] getOpenRules( UserStatus status, int vid )
	{
		return getRules( status, "\\[OPEN\\](.*)\\[/OPEN\\]", vid );
	}

	private String[] getCloseRules( UserStatus status, int vid )
	{
		return getRules( status, "\\[CLOSE\\](.*)\\[/CLOSE\\]", vid );
	}
	
	private String[] getRules( UserStatus status, String template, int vid )
	{
		// CiscoRule splits the stored rule text into address and port parts, which generateRule
		// consumes.
		CiscoRule ciscoRule = new CiscoRule( status.rule.getRuleText() );
		String rule = "";
		
		if( status.ruleType != null )
		{
			rule = generateRule( ciscoRule, vid, gateType, status.ruleType );
		}
		
		Pattern pattern = Pattern.compile( template, Pattern.DOTALL );
		Matcher m = pattern.matcher( rule );
		
		if( m.find() )
			rule = m.group(1);
		
		rule = rule.replaceAll( "\r", "" );
		// Unlike the telnet workers, the text is not trimmed, so a line break right after the
		// opening tag yields an empty first element.
		String[] parts = rule.split( "\n" );

		return parts;
	}
	
	/**
	 * The template comes from GateCommandUtil for this gate and rule type. {VID} is replaced only
	 * when vid is positive. Address loops come from the rule's addresses, and a LOOP_PORT loop is
	 * added in which {PORT} takes each port in turn, each port forming a one-element object list.
	 */
	public static String generateRule( CiscoRule rule, int vid, GateType gateType, RuleType ruleType )
	{
		String ruleText = GateCommandUtil.getRule( gateType, ruleType );
		Map<String, String> replacements = new HashMap<String, String>();
		
		/*	Заменяемые параметры
		 * 	{VID} - номер виртуальной сети
		 * 	{PORT} - номер порта абонента  
		 */
		
		if( vid > 0 )
			replacements.put( "\\{VID\\}", String.valueOf( vid ) );

		// циклы по адресам
		
		List<LoopPattern> loops = GateCommandUtil.getAddresLoops( rule.getAddresses() );
		
		String[] portArray = getPorts( rule.getPorts() );

		// порты
		
		List<String> portReplacements = new ArrayList<String>();
		portReplacements.add( "\\{PORT\\}" );
		
		List<List<String>> objects = new ArrayList<List<String>>();
		
		for( String port : portArray )
		{
			List<String> list = new ArrayList<String>();
			list.add( port );
				
			objects.add( list );
		}
		
		// getPorts returns an empty array rather than null, so the port loop is always added, with
		// no objects when the rule has no ports.
		if( portArray != null )
		{
			LoopPattern p = new LoopPattern();
			p.setLoopPatern( "LOOP_PORT" );
			p.setReplacements( portReplacements );
			p.setObjects( objects );
						
			loops.add( p );
		}
		
		return GateCommandUtil.generateRule( ruleText, replacements, ruleType, loops );
	}
	
	
	private static String[] getPorts( String ports )
	{
		List<String> portList = new ArrayList<String>();
		
		if( Utils.isEmptyString( ports ) )
			return new String[0];
		
		String[] parts = ports.split( ";" );
		
		for( String part : parts )
		{
			String[] portParts = part.split( ":" );
			
			if( portParts.length >= 2 )
			{
				String port = portParts[1];
				portList.add( port );
			}
		}
		
		String[] portsArray = new String[portList.size()];
		for( int i = 0; i < portsArray.length; i++ )
			portsArray[i] = portList.get( i );
		
		return portsArray;
	}

}
