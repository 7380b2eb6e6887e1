/*
 * Synchronises a router's firewall address list with contract statuses over telnet. doSync logs in
 * with the configured login and the gate keyword, prints the whole address list once, then checks
 * each UserStatus against that printout: a contract counts as present when its id appears between
 * double exclamation marks. A present contract gets DELETE commands for status 3 or CLOSE commands
 * for any other positive status, and an absent contract gets OPEN commands only for status 0. The
 * session's prompt sequence is shared state: doCommand waits for output ending in the current
 * prompt, so the prompt must switch after the login is sent.
 */
package seltevo.billing.server.ipn.old;

import seltevo.billing.server.ipn.GateWorker;
import seltevo.billing.server.ipn.UserStatus;
import seltevo.billing.server.ipn.bean.ManadUtils;
import seltevo.billing.server.util.telnet.old.OperationTimedoutException;
import seltevo.billing.server.util.telnet.old.TelnetInputStreamConsumer;
import seltevo.billing.server.util.telnet.old.TelnetSessionOld;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.common.Preferences;

@SuppressWarnings("deprecation")
@Deprecated
public class MikrotikTelnetGateWorkerOld extends GateWorker
{
	@Override
	protected void doSync()
	{
		final String host = gate.getHost();
		final int port = gate.getPort();
		
		// Gate config lines are separated by CRLF; the login falls back to "root" when unset.
		Preferences gateSetup = new DefaultSetup( gate.getConfig(), "\r\n" );
		String login = gateSetup.get( "login", "root" );
		
		String pswd = gate.getKeyword();

		if( log.isDebugEnabled() )
		{
			log.debug( new StringBuilder().append( " gate: " ).append( host ).append( ':' )
				.append( port ).append( " login: " ).append( login ).toString() );
		}
		
		TelnetSessionOld session = null;
		
		try
		{
			session = new TelnetSessionOld( host, port );
			// Before login the device prompt ends with a colon, so connect and the login reply are
			// both read up to ":".
			session.setLoginPromptSequence( ":" );
			session.connect();
			
			doCommand( session, login );
			
			// From the password onward every reply ends at the ">" prompt, including all rule
			// commands below.
			session.setLoginPromptSequence( ">" );
			
			doCommand( session, pswd );
			
			// The listing is taken once, so every contract is judged by the state at the start of
			// the sync, not by changes made inside the loop.
			final String buffer = doCommand( session, "ip firewall address-list print without-paging" );
			
			for( UserStatus status : statusList )
			{
				final Integer cid = status.contractId;
				
				// For example, with !!42!! in the listing, contract 42 with status 1 gets CLOSE
				// commands. Status 0 with an entry, or a positive status without one, sends
				// nothing.
				if( ruleExists( cid, status, session, buffer ) )
				{
					if( status.status > 0 )
					{
						if( status.status == 3 )
						{
							for( String rule : getDeleteRules( status ) )
								doCommand( session, rule );
						}
						else
						{
							for( String rule : getCloseRules( status ) )
								doCommand( session, rule );
						}
					}
				}
				else
				{
					if( status.status == 0 )
					{
						for( String rule : getOpenRules( status ) )
							doCommand( session, rule );
					}
				}
			}
			
			// Sent without waiting for a prompt, because the device closes the session after quit.
			session.doCommandAsync( "quit" );
		}
		catch( Exception e )
		{
			// Any failure, such as a timed-out command, aborts the rest of the statuses; finally
			// still disconnects.
			throw new RuntimeException( e );
		}
		finally
		{
			if( session != null )
				session.disconnect();
		}
	}

	/**
	 * The end criterion is built from the session's current prompt, so the same helper serves both
	 * login stages and the rule commands.
	 */
	private String doCommand( TelnetSessionOld session, String rule ) throws IOException, OperationTimedoutException
	{
		TelnetInputStreamConsumer.StringEndBasedCriterium cr = new TelnetInputStreamConsumer.StringEndBasedCriterium( session.getLoginPromptSequence() );
		return session.doCommand( rule, cr );
	}
	
	private boolean ruleExists( Integer cid, UserStatus status, TelnetSessionOld session, String buffer ) throws Exception
	{
		// A plain substring search; the "!!" delimiters keep contract 4 from matching an entry
		// marked !!42!!.
		if( buffer.indexOf( "!!" + cid + "!!" ) >= 0 )
			return true;
		
		return false;
	}
	
	private String[] getOpenRules( UserStatus status )
	{
		return getRules( status, "\\[OPEN\\](.*)\\[/OPEN\\]" );
	}

	private String[] getCloseRules( UserStatus status )
	{
		return getRules( status, "\\[CLOSE\\](.*)\\[/CLOSE\\]" );
	}

	private String[] getDeleteRules( UserStatus status )
	{
		return getRules( status, "\\[DELETE\\](.*)\\[/DELETE\\]" );
	}
	
	/**
	 * With a rule type, the gate type's template is generated against the rule text with {CID} set
	 * to the contract id; otherwise the raw rule text is used. Then the tagged block is cut out,
	 * CR characters are removed, and the result is trimmed and split on LF.
	 * "[OPEN]\r\na\r\nb\r\n[/OPEN]" gives ["a", "b"]. If the tag is absent, the whole text is
	 * split.
	 */
	private String[] getRules( UserStatus status, String template )
	{
		String rule = status.rule.getRuleText();

		if( status.ruleType != null )
		{
			String ruleText = ManadUtils.getRule( gateType, status.ruleType );
			
			Map<String, String> replacements = new HashMap<>();
			replacements.put( "\\{CID\\}", String.valueOf( status.contractId ) );
			
			rule = ManadUtils.generateRule( ruleText, status.rule.getRuleText(), replacements, status.ruleType );
		}

		// DOTALL lets the greedy .* span lines, so it runs from the first opening tag to the last
		// closing tag of that kind.
		Pattern pattern = Pattern.compile( template, Pattern.DOTALL );
		Matcher m = pattern.matcher( rule );
		
		if( m.find() )
			rule = m.group(1);
		
		rule = rule.replaceAll( "\r", "" );
		String[] parts = rule.trim().split( "\n" );

		return parts;
	}
}
