// Stand-in for the host's telnet session: a commons-net TelnetClient; connect() reads the device's
// greeting up to the end string (the login prompt).
package seltevo.billing.server.util.telnet;

import seltevo.billing.common.BGException;
import seltevo.billing.server.util.terminal.AbstractTerminalSession;

import java.io.IOException;

import org.apache.commons.net.telnet.TelnetClient;

public class TelnetSession
    extends AbstractTerminalSession
{
    private final String host;
    private final int port;
    private int socketTimeout = 0;
    private TelnetClient client;

    public TelnetSession( String host, int port )
    {
        this.host = host;
        this.port = port;
    }

    public void setSocketTimeTimeout( int socketTimeout )
    {
        this.socketTimeout = socketTimeout;
    }

    public void setLoginPromptSequence( String sequence )
    {
        setEndString( sequence );
    }

    @Override
    public void connect() throws IOException
    {
        client = new TelnetClient();
        client.setConnectTimeout( socketTimeout );
        client.connect( host, port );
        client.setSoTimeout( socketTimeout );
        in = client.getInputStream();
        out = client.getOutputStream();
        readReply();
    }

    @Override
    public void disconnect() throws BGException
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
            throw new BGException( e );
        }
    }
}
