// Stand-in for the host's terminal session: sends a command line to a device and reads its reply
// up to an end string or an end regexp (the prompt), within the timeout (0 = no limit).
package seltevo.billing.server.util.terminal;

import seltevo.billing.common.BGException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public abstract class AbstractTerminalSession
{
    protected InputStream in;
    protected OutputStream out;
    protected int timeout = 0;
    protected String endString;
    protected Pattern regexp;

    public void setTimeout( int timeout )
    {
        this.timeout = timeout;
    }

    public void setEndString( String endString )
    {
        this.endString = endString;
        this.regexp = null;
    }

    public void setRegexp( String regexp )
    {
        this.regexp = Pattern.compile( regexp, Pattern.DOTALL );
        this.endString = null;
    }

    public abstract void connect() throws Exception;

    public abstract void disconnect() throws BGException;

    public String doCommand( String command ) throws IOException
    {
        send( command );
        return readReply();
    }

    public void doCommandAsync( String command ) throws IOException
    {
        send( command );
    }

    protected void send( String command ) throws IOException
    {
        out.write( ( command + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
        out.flush();
    }

    /**
     * Reads until the text read so far ends with the end string (trailing blanks aside) or holds
     * a match of the end regexp.
     */
    protected String readReply() throws IOException
    {
        StringBuilder reply = new StringBuilder();
        byte[] buf = new byte[4096];
        long deadline = System.currentTimeMillis() + timeout;
        while( !isEnd( reply ) )
        {
            if( timeout > 0 && System.currentTimeMillis() > deadline )
            {
                throw new SocketTimeoutException( "Нет ответа за " + timeout + " мс: " + reply );
            }
            int n;
            if( timeout > 0 && in.available() == 0 )
            {
                try
                {
                    Thread.sleep( 10 );
                }
                catch( InterruptedException e )
                {
                    throw new IOException( e );
                }
                continue;
            }
            n = in.read( buf );
            if( n < 0 )
            {
                throw new IOException( "Соединение закрыто: " + reply );
            }
            reply.append( new String( buf, 0, n, StandardCharsets.UTF_8 ) );
        }
        return reply.toString();
    }

    private boolean isEnd( StringBuilder reply )
    {
        if( regexp != null )
        {
            return regexp.matcher( reply ).find();
        }
        String end = endString == null ? "" : endString.trim();
        String text = reply.toString().trim();
        return text.length() > 0 && text.endsWith( end );
    }
}
