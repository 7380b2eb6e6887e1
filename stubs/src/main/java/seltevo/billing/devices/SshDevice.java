// Device stand-in (not the host; stands in for network gates): the mikrotik or cisco line device
// served over SSH by Apache MINA sshd on a loopback port; any login and password are accepted.
// Start: java seltevo.billing.devices.SshDevice <mikrotik|cisco> <port>
package seltevo.billing.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class SshDevice
    extends LineDevice
{
    private SshServer sshd;

    public SshDevice( String protocol )
    {
        super( protocol );
    }

    public static void main( String[] args ) throws Exception
    {
        SshDevice device = new SshDevice( args[0] );
        device.listen( Integer.parseInt( args[1] ) );
        System.out.println( args[0] + " SSH device on 127.0.0.1:" + device.getPort() );
        Thread.currentThread().join();
    }

    @Override
    public void listen( int port ) throws IOException
    {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost( "127.0.0.1" );
        sshd.setPort( port );
        // This provider, given no file path, keeps its host key in memory only, so the key changes
        // on each start, unlike a real device's fixed host key.
        sshd.setKeyPairProvider( new SimpleGeneratorHostKeyProvider() );
        sshd.setPasswordAuthenticator( ( user, password, session ) -> true );
        // No command factory is set, so exec requests are refused, unlike the real devices, which
        // run a command sent by exec.
        sshd.setShellFactory( channel -> new Shell() );
        sshd.start();
    }

    @Override
    public int getPort()
    {
        return sshd.getPort();
    }

    @Override
    public void close() throws IOException
    {
        sshd.stop( true );
    }

    private class Shell
        implements Command
    {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        @Override
        public void setInputStream( InputStream in )
        {
            this.in = in;
        }

        @Override
        public void setOutputStream( OutputStream out )
        {
            this.out = out;
        }

        @Override
        public void setErrorStream( OutputStream err )
        {
        }

        @Override
        public void setExitCallback( ExitCallback exit )
        {
            this.exit = exit;
        }

        @Override
        public void start( ChannelSession channel, Environment env )
        {
            String user = channel.getSession().getUsername();
            Thread t = new Thread( () -> {
                try
                {
                    serve( in, out, user );
                }
                catch( IOException e )
                {
                    System.out.println( protocol + ": " + e );
                }
                exit.onExit( 0 );
            } );
            t.setDaemon( true );
            t.start();
        }

        @Override
        public void destroy( ChannelSession channel )
        {
        }
    }
}
