// Stand-in for the host's SSH session: a JSch shell channel with password login; a reply ends at
// the regexp given, by default at a ">" or "#" prompt.
package seltevo.billing.server.util.ssh;

import seltevo.billing.common.BGException;
import seltevo.billing.server.util.terminal.AbstractTerminalSession;

import java.io.IOException;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

public class SSHSession
    extends AbstractTerminalSession
{
    private final String host;
    private final int port;
    private final String login;
    private final String password;
    private Session session;
    private ChannelShell channel;

    public SSHSession( String host, int port, String login, String password )
    {
        this.host = host;
        this.port = port;
        this.login = login;
        this.password = password;
        setRegexp( "[>#]\\s*$" );
    }

    @Override
    public void connect() throws JSchException, IOException
    {
        session = new JSch().getSession( login, host, port );
        session.setPassword( password );
        session.setConfig( "StrictHostKeyChecking", "no" );
        session.connect( timeout );
        channel = (ChannelShell)session.openChannel( "shell" );
        in = channel.getInputStream();
        out = channel.getOutputStream();
        channel.connect( timeout );
        readReply();
    }

    public String command( String command ) throws IOException
    {
        return doCommand( command );
    }

    public String command( String command, boolean waitReply ) throws IOException
    {
        if( waitReply )
        {
            return doCommand( command );
        }
        doCommandAsync( command );
        return "";
    }

    @Override
    public void disconnect() throws BGException
    {
        if( channel != null )
        {
            channel.disconnect();
        }
        if( session != null )
        {
            session.disconnect();
        }
    }
}
