// Stand-in for the host's old telnet session: a commons-net TelnetClient read through
// TelnetInputStreamConsumer; connect() reads the greeting up to the login prompt sequence.
package seltevo.billing.server.util.telnet.old;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.telnet.TelnetClient;
import org.apache.log4j.Logger;

@Deprecated
public class TelnetSessionOld
{
    private static final int READ_TIMEOUT = 30000;
    private static final Logger log = Logger.getLogger( TelnetSessionOld.class );

    private final String host;
    private final int port;
    private String loginPromptSequence;
    private TelnetClient client;
    private TelnetInputStreamConsumer consumer;

    public TelnetSessionOld( String host, int port )
    {
        this.host = host;
        this.port = port;
    }

    public void setLoginPromptSequence( String loginPromptSequence )
    {
        this.loginPromptSequence = loginPromptSequence;
    }

    public String getLoginPromptSequence()
    {
        return loginPromptSequence;
    }

    public void connect() throws IOException, OperationTimedoutException
    {
        client = new TelnetClient();
        client.connect( host, port );
        client.setSoTimeout( READ_TIMEOUT );
        consumer = new TelnetInputStreamConsumer( client.getInputStream() );
        consumer.consume( new TelnetInputStreamConsumer.StringEndBasedCriterium( loginPromptSequence ) );
    }

    public String doCommand( String command, TelnetInputStreamConsumer.StringEndBasedCriterium criterium )
        throws IOException, OperationTimedoutException
    {
        doCommandAsync( command );
        return consumer.consume( criterium );
    }

    public void doCommandAsync( String command ) throws IOException
    {
        client.getOutputStream().write( ( command + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
        client.getOutputStream().flush();
    }

    public void disconnect()
    {
        try
        {
            if( client != null && client.isConnected() )
            {
                client.disconnect();
            }
        }
        catch( IOException e )
        {
            log.error( e );
        }
    }
}
