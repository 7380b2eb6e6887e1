// Stand-in for the host's old telnet reader: reads the device's output until a criterium says the
// reply is complete.
package seltevo.billing.server.util.telnet.old;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class TelnetInputStreamConsumer
{
    private final InputStream in;

    public TelnetInputStreamConsumer( InputStream in )
    {
        this.in = in;
    }

    public String consume( StringEndBasedCriterium criterium )
        throws IOException, OperationTimedoutException
    {
        StringBuilder result = new StringBuilder();
        byte[] buf = new byte[4096];
        while( !criterium.isEnd( result ) )
        {
            int n;
            try
            {
                n = in.read( buf );
            }
            catch( SocketTimeoutException e )
            {
                throw new OperationTimedoutException( "Нет ответа: " + result );
            }
            if( n < 0 )
            {
                throw new IOException( "Соединение закрыто: " + result );
            }
            result.append( new String( buf, 0, n, StandardCharsets.UTF_8 ) );
        }
        return result.toString();
    }

    /**
     * The reply is complete when it ends with the given string, trailing blanks aside.
     */
    public static class StringEndBasedCriterium
    {
        private final String end;

        public StringEndBasedCriterium( String end )
        {
            this.end = end.trim();
        }

        public boolean isEnd( CharSequence text )
        {
            String s = text.toString().trim();
            return s.length() > 0 && s.endsWith( end );
        }
    }
}
