// Device stand-in (not the host; stands in for network gates): a telnet/TCP line device on a
// loopback port. Protocols: mikrotik and cisco (telnet login, prompts), manad, pppoe (the RADIUS
// PPPoE server's lines) and dhcp (the DHCP server's XML stream). Every command is printed and
// recorded; listings are answered from what was recorded.
// Start: java seltevo.billing.devices.LineDevice <mikrotik|cisco|manad|pppoe|dhcp> <port>
package seltevo.billing.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LineDevice
{
    private static final Pattern PAIR = Pattern.compile( "([\\w\\-.]+)=(\"[^\"]*\"|[^\\s\\]]+)" );
    private static final Pattern FIND = Pattern.compile( "\\[\\s*find([^\\]]*)\\]" );
    private static final Pattern ACL_ENTRY = Pattern.compile( "(no )?(\\d+)(?: (.*))?" );
    private static final Pattern TAG = Pattern.compile( "<(/?[\\w?]+)(.*?)/?\\??>", Pattern.DOTALL );

    protected final String protocol;
    private final List<String> commands = Collections.synchronizedList( new ArrayList<String>() );
    private ServerSocket server;

    private final List<Map<String, String>> addressList = new ArrayList<Map<String, String>>();
    private final Map<String, TreeMap<Integer, String>> acls = new TreeMap<String, TreeMap<Integer, String>>();
    private final TreeSet<String> manadCids = new TreeSet<String>();
    private final Map<String, Map<String, String>> nasLogins = new HashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> dhcpPorts = new HashMap<String, Map<String, String>>();

    public LineDevice( String protocol )
    {
        this.protocol = protocol;
    }

    public static void main( String[] args ) throws Exception
    {
        LineDevice device = new LineDevice( args[0] );
        device.listen( Integer.parseInt( args[1] ) );
        System.out.println( args[0] + " device on 127.0.0.1:" + device.getPort() );
        Thread.currentThread().join();
    }

    public void listen( int port ) throws IOException
    {
        server = new ServerSocket( port, 50, InetAddress.getLoopbackAddress() );
        Thread acceptor = new Thread( () -> {
            while( !server.isClosed() )
            {
                try
                {
                    Socket socket = server.accept();
                    Thread t = new Thread( () -> {
                        try( Socket s = socket )
                        {
                            serve( s.getInputStream(), s.getOutputStream(), null );
                        }
                        catch( IOException e )
                        {
                            System.out.println( protocol + ": " + e );
                        }
                    } );
                    t.setDaemon( true );
                    t.start();
                }
                catch( IOException e )
                {
                    // closed
                }
            }
        } );
        acceptor.setDaemon( true );
        acceptor.start();
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    public void close() throws IOException
    {
        server.close();
    }

    /** Commands received so far, in order. */
    public List<String> getCommands()
    {
        synchronized( commands )
        {
            return new ArrayList<String>( commands );
        }
    }

    protected void record( String command )
    {
        commands.add( command );
        System.out.println( protocol + ":" + getPort() + " < " + command );
    }

    /**
     * One connection; user is the SSH login, or null for telnet, where the device asks for it.
     */
    protected void serve( InputStream in, OutputStream out, String user ) throws IOException
    {
        switch( protocol )
        {
            case "mikrotik":
                mikrotik( in, out, user );
                break;
            case "cisco":
                cisco( in, out, user );
                break;
            case "manad":
                manad( in, out );
                break;
            case "pppoe":
                pppoe( in, out );
                break;
            case "dhcp":
                dhcp( in, out );
                break;
            default:
                throw new IOException( "Неизвестный протокол: " + protocol );
        }
    }

    private void mikrotik( InputStream in, OutputStream out, String user ) throws IOException
    {
        if( user == null )
        {
            write( out, "Login: " );
            user = readLine( in );
            write( out, "Password: " );
            // The password is read and discarded, so any password logs in here, whereas a real
            // router rejects a wrong one.
            readLine( in );
        }
        // login option +e: dumb terminal, no prompt redraw
        String prompt = "[" + user.replaceFirst( "\\+.*", "" ) + "@MikroTik] > ";
        String redraw = user.matches( ".*\\+\\w*e\\w*" ) ? "" : "\r" + prompt;
        write( out, "\r\n\r\n  MikroTik RouterOS (stand-in)\r\n\r\n" + prompt + redraw );
        String line;
        while( ( line = readLine( in ) ) != null )
        {
            record( line );
            if( line.trim().equals( "quit" ) )
            {
                write( out, redraw + line + "\r\ninterrupted\r\n" );
                return;
            }
            write( out, redraw + line + "\r\n" + mikrotikCommand( line.trim() ) + prompt );
        }
    }

    private String mikrotikCommand( String line )
    {
        String command = line.replaceFirst( "^/", "" ).replaceAll( "\\s+", " " );
        // Only address-list commands change state or produce output here; every other command is
        // recorded and answered with an empty reply, where a real router would either run it or
        // print an error.
        if( !command.startsWith( "ip firewall address-list " ) )
        {
            return "";
        }
        command = command.substring( "ip firewall address-list ".length() );
        synchronized( addressList )
        {
            if( command.startsWith( "add" ) )
            {
                addressList.add( pairs( command ) );
            }
            else if( command.startsWith( "remove" ) || command.startsWith( "set" ) )
            {
                Matcher m = FIND.matcher( command );
                // Without a [find ...] filter, remove and set match no entry here, although a real
                // router also accepts item numbers from the last print, as in remove 0.
                Map<String, String> filter = m.find() ? pairs( m.group( 1 ) ) : null;
                Map<String, String> values = pairs( FIND.matcher( command ).replaceAll( "" ) );
                for( int i = addressList.size() - 1; i >= 0; i-- )
                {
                    Map<String, String> entry = addressList.get( i );
                    if( filter != null && entry.entrySet().containsAll( filter.entrySet() ) )
                    {
                        if( command.startsWith( "remove" ) )
                        {
                            addressList.remove( i );
                        }
                        else
                        {
                            entry.putAll( values );
                        }
                    }
                }
            }
            else if( command.startsWith( "print" ) )
            {
                StringBuilder result = new StringBuilder( "Flags: X - disabled, D - dynamic\r\n #   LIST            ADDRESS\r\n" );
                for( int i = 0; i < addressList.size(); i++ )
                {
                    Map<String, String> entry = addressList.get( i );
                    String flag = "yes".equals( entry.get( "disabled" ) ) ? "X" : " ";
                    if( entry.containsKey( "comment" ) )
                    {
                        result.append( String.format( "%2d %s ;;; %s\r\n     ", i, flag, entry.get( "comment" ) ) );
                    }
                    else
                    {
                        result.append( String.format( "%2d %s  ", i, flag ) );
                    }
                    result.append( String.format( "%-15s %s\r\n", entry.get( "list" ), entry.get( "address" ) ) );
                }
                return result.toString();
            }
        }
        return "";
    }

    private static Map<String, String> pairs( String text )
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        Matcher m = PAIR.matcher( text );
        while( m.find() )
        {
            result.put( m.group( 1 ), m.group( 2 ).replace( "\"", "" ) );
        }
        return result;
    }

    private void cisco( InputStream in, OutputStream out, String user ) throws IOException
    {
        String mode = "#";
        if( user == null )
        {
            write( out, "\r\nUser Access Verification\r\n\r\nPassword: " );
            // Any password is accepted at login here, while a real router checks it and refuses a
            // wrong one.
            readLine( in );
            mode = ">";
        }
        String acl = null;
        write( out, "\r\nRouter" + mode );
        String line;
        while( ( line = readLine( in ) ) != null )
        {
            record( line );
            String command = line.trim().replaceAll( "\\s+", " " );
            String reply = "";
            // After enable, whatever line comes next is taken as the password and always grants
            // privileged mode here, where a real router checks it.
            if( mode.equals( "enable" ) )
            {
                mode = "#";
                write( out, "\r\nRouter#" );
                continue;
            }
            else if( mode.equals( ">" ) && command.equals( "enable" ) )
            {
                mode = "enable";
                write( out, line + "\r\nPassword: " );
                continue;
            }
            else if( command.equals( "end" ) )
            {
                mode = "#";
            }
            else if( command.equals( "exit" ) || command.equals( "logout" ) )
            {
                if( mode.equals( "#" ) || mode.equals( ">" ) )
                {
                    return;
                }
                mode = mode.equals( "(config)#" ) ? "#" : "(config)#";
            }
            else if( mode.equals( "#" ) && command.startsWith( "configure" ) )
            {
                mode = "(config)#";
                reply = "Enter configuration commands, one per line.  End with CNTL/Z.\r\n";
            }
            else if( command.startsWith( "show access-list" ) )
            {
                // This answers show access-list in every mode, configuration modes included, where
                // a real router accepts an exec command there only when prefixed by do.
                reply = ciscoAccessLists();
            }
            else if( mode.equals( "(config)#" ) && command.startsWith( "ip access-list extended " ) )
            {
                acl = command.substring( "ip access-list extended ".length() );
                synchronized( acls )
                {
                    acls.putIfAbsent( acl, new TreeMap<Integer, String>() );
                }
                mode = "(config-ext-nacl)#";
            }
            else if( mode.equals( "(config-ext-nacl)#" ) )
            {
                ciscoAclEntry( acl, command );
            }
            else if( mode.equals( "(config)#" ) && command.startsWith( "interface " ) )
            {
                mode = "(config-if)#";
            }
            // A command that matches no branch is echoed with an empty reply and the mode
            // unchanged, where a real router would print an invalid-input error.
            write( out, line + "\r\n" + reply + "Router" + mode );
        }
    }

    private void ciscoAclEntry( String acl, String command )
    {
        synchronized( acls )
        {
            TreeMap<Integer, String> entries = acls.get( acl );
            Matcher m = ACL_ENTRY.matcher( command );
            if( m.matches() && m.group( 1 ) != null )
            {
                entries.remove( Integer.valueOf( m.group( 2 ) ) );
            }
            else if( m.matches() && m.group( 3 ) != null )
            {
                entries.put( Integer.valueOf( m.group( 2 ) ), m.group( 3 ) );
            }
            else if( command.startsWith( "permit" ) || command.startsWith( "deny" ) )
            {
                entries.put( entries.isEmpty() ? 10 : entries.lastKey() + 10, command );
            }
        }
    }

    private String ciscoAccessLists()
    {
        StringBuilder result = new StringBuilder();
        synchronized( acls )
        {
            for( Map.Entry<String, TreeMap<Integer, String>> acl : acls.entrySet() )
            {
                result.append( "Extended IP access list " ).append( acl.getKey() ).append( "\r\n" );
                for( Map.Entry<Integer, String> entry : acl.getValue().entrySet() )
                {
                    result.append( "    " ).append( entry.getKey() ).append( ' ' ).append( entry.getValue() ).append( "\r\n" );
                }
            }
        }
        return result.toString();
    }

    private void manad( InputStream in, OutputStream out ) throws IOException
    {
        String line;
        while( ( line = readLine( in ) ) != null )
        {
            record( line );
            String[] parts = line.split( "\t" );
            synchronized( manadCids )
            {
                if( parts[0].equals( "test" ) )
                {
                    write( out, String.join( " ", manadCids ) + "\n" );
                }
                else if( parts[0].equals( "add" ) && parts.length > 1 )
                {
                    manadCids.add( parts[1] );
                }
                else if( parts[0].equals( "remove" ) && parts.length > 1 )
                {
                    manadCids.remove( parts[1] );
                }
            }
        }
    }

    private void pppoe( InputStream in, OutputStream out ) throws IOException
    {
        String line;
        while( ( line = readLine( in ) ) != null )
        {
            record( line );
            if( line.equals( "." ) )
            {
                return;
            }
            int space = line.indexOf( ' ' );
            if( space < 0 )
            {
                continue;
            }
            String command = line.substring( 0, space );
            String[] args = line.substring( space + 1 ).split( "\t", 3 );
            synchronized( nasLogins )
            {
                Map<String, String> logins = nasLogins.computeIfAbsent( args[0], k -> new TreeMap<String, String>() );
                if( command.equals( "list" ) )
                {
                    StringBuilder reply = new StringBuilder();
                    for( Map.Entry<String, String> e : logins.entrySet() )
                    {
                        reply.append( e.getKey() ).append( "\t\t" ).append( e.getValue() ).append( '\n' );
                    }
                    write( out, reply + ".\n" );
                }
                else if( command.equals( "delete" ) && args.length > 1 )
                {
                    logins.remove( args[1] );
                }
                else if( command.equals( "set" ) && args.length > 1 )
                {
                    String rest = args.length > 2 ? args[2] : "";
                    int pos = rest.indexOf( "\t\t" );
                    logins.put( args[1], pos < 0 ? "" : rest.substring( pos + 2 ) );
                    write( out, "ok\n" );
                }
            }
        }
    }

    private void dhcp( InputStream in, OutputStream out ) throws IOException
    {
        String tag;
        while( ( tag = readTag( in ) ) != null )
        {
            record( tag );
            Matcher m = TAG.matcher( tag );
            if( !m.find() )
            {
                continue;
            }
            Map<String, String> attrs = pairs( m.group( 2 ) );
            synchronized( dhcpPorts )
            {
                Map<String, String> ports = dhcpPorts.computeIfAbsent( String.valueOf( attrs.get( "gateId" ) ),
                                                                       k -> new TreeMap<String, String>() );
                switch( m.group( 1 ) )
                {
                    case "list":
                        StringBuilder reply = new StringBuilder();
                        for( Map.Entry<String, String> e : ports.entrySet() )
                        {
                            reply.append( e.getKey() ).append( '\t' ).append( e.getValue() ).append( '\n' );
                        }
                        write( out, reply + "\n" );
                        break;
                    case "port":
                    case "portMac":
                        ports.put( attrs.get( "id" ), attrs.get( "ip" ) );
                        break;
                    case "removePort":
                        ports.remove( attrs.get( "id" ) );
                        break;
                    case "/sync":
                        return;
                }
            }
        }
    }

    protected static void write( OutputStream out, String text ) throws IOException
    {
        out.write( text.getBytes( StandardCharsets.UTF_8 ) );
        out.flush();
    }

    /**
     * Reads one line; telnet option sequences, CR and NUL are dropped. Null at end of stream.
     */
    private static String readLine( InputStream in ) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while( ( b = in.read() ) >= 0 )
        {
            if( b == 0xFF )
            {
                int command = in.read();
                if( command >= 251 && command <= 254 )
                {
                    in.read();
                }
                continue;
            }
            if( b == '\n' )
            {
                return line.toString( StandardCharsets.UTF_8 );
            }
            if( b != '\r' && b != 0 )
            {
                line.write( b );
            }
        }
        return line.size() > 0 ? line.toString( StandardCharsets.UTF_8 ) : null;
    }

    private static String readTag( InputStream in ) throws IOException
    {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        int b;
        while( ( b = in.read() ) >= 0 )
        {
            if( b == '<' )
            {
                tag.reset();
            }
            tag.write( b );
            if( b == '>' )
            {
                return tag.toString( StandardCharsets.UTF_8 );
            }
        }
        return null;
    }
}
