// Stand-in for the billing kernel's text log reader: the lines of the first entry of a zip file.
package seltevo.billing.server.load;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public abstract class ZipLoadIn
    extends LoadIn
{
    protected Logger log = Logger.getLogger( getClass() );
    protected BufferedReader reader;

    public ZipLoadIn( BaseLoader loader, File file )
    {
        super( loader );
        try
        {
            ZipInputStream in = new ZipInputStream( new FileInputStream( file ) );
            in.getNextEntry();
            reader = new BufferedReader( new InputStreamReader( in ) );
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
        }
    }
}
