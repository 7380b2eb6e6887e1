/*
 * Synchronises one gate's user rules with a RADIUS server over a line-based text protocol on a TCP
 * socket. The host and port come from the gate type's settings. The session sends a keepalive,
 * then a "nas" line that registers the gate, then a "list" request whose reply names the logins
 * the server already holds. Each entry of statusList is then compared with that set to send
 * deletes or new rules, and "." ends the session. Connection or I/O failures are appended to
 * gateErrors rather than thrown.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.server.ipn.bean.PPPoEUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * Синхронизация правил PPPoE-шлюза через сервер BGRadiusIPN.
 */
public class PPPoEGateWorker extends seltevo.billing.server.ipn.GateWorker
{
    @Override
    protected void doSync()
    {
        String host = gate.getGateType().getConfigOption( "radius.host" );
        // A missing or unparsable port becomes -1, so the check below rejects it together with an
        // empty host.
        int port = Utils.parseInt( gate.getGateType().getConfigOption( "radius.port" ), -1 );
        int gid = gate.getId();

        if( Utils.isEmptyString( host ) || port <= 0 )
        {
            log.error( "Can't get IP/port for BGRadiusIPN for this gate type! " );
            gateErrors.append( "Не указан адрес сервера радиуса для данного типа шлюза!" );

            return;
        }

        if( log.isDebugEnabled() )
            log.debug( gid + " gate: " + host + ":" + port );

        Socket socket = null;
        try
        {
            socket = new Socket( host, port );
            // Auto-flush is on, so each println pushes the whole command line, including parts
            // written with print, to the server.
            PrintWriter out = new PrintWriter( socket.getOutputStream(), true );
            InputStreamReader isr = new InputStreamReader( socket.getInputStream() );
            BufferedReader in = new BufferedReader( isr );

            String nasId = String.valueOf( gate.getId() );
            // Rule types derived from ruleTypeMap are built once here and handed to every
            // generateRule call in the loop below.
            HashMap<Integer, String[]> ruleTypes = PPPoEUtils.getRuleTypes( ruleTypeMap );
            Preferences gateConfig = new DefaultSetup( gate.getConfig(), "\n" );
            Map<String, String> nasInspectorConf = gateConfig.getHashValuesWithPrefix( "" );

            out.println( ".keepalive" );

            // The registration line is "nas <id>\t<host>\t<keyword>\t<inspector class>" followed
            // by "\tkey=value" for each entry of the gate config.
            out.print( "nas " );
            out.print( nasId );
            out.print( '\t' );
            out.print( gate.getHost() );
            out.print( '\t' );
            out.print( gate.getKeyword() );
            out.print( '\t' );

            String inspClass = nasInspectorConf.get( "nas.inspector.class" );
            // An empty string keeps the field position when no inspector class is configured, so
            // the key=value pairs always start in the same column.
            out.print( inspClass != null ? inspClass : "" );

            for( Map.Entry<String, String> e : nasInspectorConf.entrySet() )
            {
                out.print( '\t' );
                out.print( e.getKey() );
                out.print( '=' );
                out.print( e.getValue() );
            }
            out.println();

            // The reply is read line by line until a line holding only "." or the end of the
            // stream.
            out.print( "list " );
            out.println( nasId );

            Set<String> logins = new HashSet<String>( 5, 5 );
            String line = in.readLine();
            while( line != null && !".".equals( line ) )
            {

                // Only reply lines containing a double tab count, and the login is the text before
                // it: "user1\t\tx" gives "user1".
                int pos = line.indexOf( "\t\t" );
                if( pos >= 0 )
                    logins.add( line.substring( 0, pos ) );
                line = in.readLine();
            }

            for( UserStatus status : statusList )
            {
                // The rule text starts with the login, ended by its first tab.
                String data = status.rule.getRuleText();
                int pos = data.indexOf( '\t' );
                String login = data.substring( 0, pos );
                boolean flag = false;
                // For a login the server already holds, status > 0 sends a delete and status 0
                // sends nothing. The login is then dropped from the set, so a repeated entry for
                // it is treated as absent.
                if( logins.contains( login ) )
                {
                    if( status.status > 0 )
                    {
                        out.print( "delete " );
                        out.print( nasId );
                        out.print( '\t' );
                        out.println( login );
                        if( log.isDebugEnabled() )
                            log.debug( gid + " Delete\t" + login );
                    }
                    flag = true;
                    logins.remove( login );
                }
                // Only logins the server did not report and whose status is 0 reach this point and
                // get a new rule.
                if( flag || status.status != 0 )
                    continue;
                String command = PPPoEUtils.generateRule( nasId, gate.getGateType(), data, ruleTypes );
                out.println( command );
                if( log.isDebugEnabled() )
                    log.debug( gid + " " + command + " " + in.readLine() );
            }
            out.println( "." );
            
            in.close();
            out.close();
            socket.close();
        }
        catch( Exception e )
        {
            // Any I/O failure, including a failed connect, counts as the gate being unreachable.
            // The socket, and with it the streams, is closed in the finally block.
            log.error( "Gate unaccesible - " + host );
            log.error( "-------------------------" );
            log.error( "error: " + e.getLocalizedMessage() );

            gateErrors.append( "Шлюз недоступен - " );
            gateErrors.append( host );
            gateErrors.append( "\n" );
        }
        finally
        {
            // Runs after both the normal close and a failure; errors from closing are ignored.
            if( socket != null )
            {
                try
                {
                    socket.close();
                }
                catch( Exception e )
                {
                }
            }
        }
    }
}
