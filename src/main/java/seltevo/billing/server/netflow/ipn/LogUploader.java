/*
 * Exports every raw flow record of one source for one hour, taken from this server's hourly data
 * log, into a tab-separated text file with a header row. The constructor parses a "sourceId
 * yyyy-MM-dd-HH path" command, opens the output file and starts the thread itself. run() then
 * looks up the source, reads the log reader by reader and chunk by chunk, and writes one line per
 * record. The writers must be open before start(), because run() writes to them and closes them
 * when it ends, whether the export succeeded or failed.
 */
package seltevo.billing.server.netflow.ipn;

import seltevo.billing.common.BaseException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.util.Calendar;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Выгружает сырые данные FLOW за часовой интервал из файлов <b>текущего сервера</b> в указанный файл.
 */
public class LogUploader
    extends Thread
{
    /**
     * Id of the source to export; the constructor rejects zero and negative values, including the
     * -1 fallback passed to parseInt.
     */
    private int sourceId;
    private Calendar hour;
    private FileWriter fileWriter;
    /**
     * Buffered wrapper around fileWriter; run() writes only through it and closes it before
     * fileWriter, so pending text is flushed first.
     */
    private Writer writer;
    private Setup setup;

    /**
     * @param params
     *            - "sourceId yyyy-MM-dd-HH path"
     * @throws BaseException
     */
    public LogUploader( Setup setup, String params )
        throws BaseException
    {
        this.setup = setup;

        // Tokens are split on spaces, so a path containing a space gives more than three tokens
        // and is rejected.
        StringTokenizer st = new StringTokenizer( params, " " );
        if( st.countTokens() != 3 )
            throw new BaseException( "Wrong param count. Command param count must be 3" );

        sourceId = Utils.parseInt( st.nextToken().trim(), -1 );
        if( sourceId <= 0 )
            throw new BaseException( "Wrong param. Param sourceId must be positive integer" );

        // A null result means the text did not match the yyyy-MM-dd-HH pattern.
        hour = TimeUtils.parseCalendar( st.nextToken().trim(), "yyyy-MM-dd-HH" );
        if( hour == null )
            throw new BaseException( "Wrong param. Param hour must be yyyy-MM-dd-HH date" );

        String path = st.nextToken().trim();
        File file = new File( path );

        try
        {
            // A missing file is created here; a FileWriter opened without append, as below,
            // truncates any existing contents.
            if( !file.exists() || !file.canWrite() )
            {
                if( !file.createNewFile() )
                    throw new BaseException( "Can't create file: " + path );
            }

            fileWriter = new FileWriter( file );
            // The 1,000,000-character buffer collects the many small per-field writes before they
            // reach the file.
            writer = new BufferedWriter( fileWriter, 1000000 );
        }
        catch( IOException e )
        {
            throw new BaseException( "File create error! " + e.getMessage() );
        }

        // The export runs on its own thread once construction succeeds, and the caller does not
        // wait for it.
        start();
    }

    @Override
    public void run()
    {
        // The connection is needed only to look up the source, and the finally block returns it to
        // the pool.
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            Source source = new SourceManager( con ).getSource( sourceId );

            IPHourlyDataLog dataLog = new IPHourlyDataLog( setup, source.getId(), hour );

            // Header columns must stay in the same order as the per-field writes below.
            writer
                .write( "Timestamp\tFromIp\tFromPort\tToIp\tToPort\tBytes\tFromIface\tToIface\n" );

            FlowReader reader = null;
            while( true )
            {
                // Each pass takes the next reader over the hour's log files; a null reader ends
                // the export.
                if( (reader = (FlowReader)dataLog.nextReader( null, false )) == null )
                    break;

                FlowArray<? extends Data> flowArray;
                // Only the first flowArray.size entries of each chunk's array are read.
                while( (flowArray = reader.readChunk()) != null )
                {
                    for( int i = 0, size = flowArray.size; i < size; i++ )
                    {
                        // Each record becomes one line of eight tab-separated fields, with
                        // addresses held as long values printed as dotted text by IPUtils.
                        Data flow = flowArray.array[i];
                        // Timestamp
                        writer.write( String.valueOf( flow.getMilliseconds() ) );
                        writer.write( "\t" );

                        // fromIP
                        writer.write( IPUtils.convertLongIpToString( flow.getSrcAddress() ) );
                        writer.write( "\t" );

                        // fromPort
                        writer.write( String.valueOf( flow.getSrcPort() ) );
                        writer.write( "\t" );

                        // toIP
                        writer.write( IPUtils.convertLongIpToString( flow.getDstAddress() ) );
                        writer.write( "\t" );

                        // toPort
                        writer.write( String.valueOf( flow.getDstPort() ) );
                        writer.write( "\t" );

                        // bytes
                        writer.write( String.valueOf( flow.getOctets() ) );
                        writer.write( "\t" );

                        // fromIface
                        writer.write( String.valueOf( flow.getInputInterface() ) );
                        writer.write( "\t" );

                        // toIface
                        writer.write( String.valueOf( flow.getOutputInterface() ) );
                        writer.write( "\n" );
                    }
                }
            }
        }
        catch( Exception e )
        {
            // A failure stops the export part-way, but rows already written stay in the file,
            // which is still closed below.
            e.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection( con );

            try
            {
                // Closing the buffered writer first pushes its pending text into fileWriter before
                // that is closed.
                writer.close();
                fileWriter.close();
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
    }
}
