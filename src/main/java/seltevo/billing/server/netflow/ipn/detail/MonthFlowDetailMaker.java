/*
 * Writes one source's share of a traffic detail to disk and packs the full set once every source
 * has reported. createDetail reads the hourly flow logs for the selector's hours and writes the
 * matching flows as semicolon-separated rows to a scratch file, tallying bytes per host. It then
 * writes the message body, enriched with the tally, followed by those rows into a per-source text
 * file. The per-task folder is shared between calls: when its count of txt files reaches the task
 * count, that call zips them beside the folder and removes the folder.
 */
package seltevo.billing.server.netflow.ipn.detail;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.bean.DetailCreateTask;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.FlowSelector;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.Utils;

public class MonthFlowDetailMaker extends FlowDetailMaker
{
    private final static Logger logger = Logger.getLogger( MonthFlowDetailMaker.class );
    /**
     * Output goes under "ipn.collector.detail.folder"/&lt;task file name&gt;/. A missing setting
     * or folder, or a blank task file name, raises an alarm and writes nothing.
     */
    @Override
    public void createDetail( DefaultServerSetup setup, Connection con, DetailCreateTask task ) throws Exception
    {
        logger.info( "Create part of mount detail..." );
        RowSelector selector = null;
        // Module 1 selects dialup rows; any other module selects rows by IP address.
        if( task.getModule() == 1 ) {
            selector = new DialUpRowSelector( task, setup );
        } else {
            selector = new IPNRowSelector( task );
        }

        long startTime = System.currentTimeMillis();

        StringBuilder messageBody = getMessageBody( task );
        StringBuilder fileName = new StringBuilder();

        String folderName = setup.get( "ipn.collector.detail.folder",  null);

        if (Utils.isEmptyString(folderName)) {
            sendAlarm( "Не установлена директория для детализации", fileName.toString() );
            return;
        }

        File folder = new File( folderName );

        if (!folder.exists()) {

            sendAlarm( "Установлена неверная директория для детализации", fileName.toString() );
            return;
        }

        if (Utils.isBlankString(task.getFileName())) {
            sendAlarm( "Пустое имя файла детализации", "" );
            return;
        }

        // The per-task folder is the detail folder plus the task file name. mkdir creates only
        // this last level, which is why the parent's existence is checked first.
        fileName.append( folderName );
        fileName.append( File.separator );
        fileName.append( task.getFileName() );

        folder = new File( fileName.toString() );
        if( !folder.exists() ) {
            if( !folder.mkdir() ) {
                sendAlarm( "Ошибка создания директории", fileName.toString() );
                return;
            }
        }

        StringBuilder tempFileName = new StringBuilder();

        tempFileName.append( fileName.toString() );
        tempFileName.append( File.separator );
        tempFileName.append( "temp.tmp" );

        // Scratch file for the raw rows. They are copied after the message body, and the body is
        // complete only once every row has been counted.
        File file = new File( tempFileName.toString() );
        file.delete();

        logger.debug( "Create_temp file => " + tempFileName.toString() );

        DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( tempFileName.toString() ) ) );

        TrafficAnalizeReport trafficReport = new TrafficAnalizeReport();

        // Header for the eight columns written for each row below, in the same cp1251 encoding.
        out.write( "Время;С адреса;С порта;На адрес;На порт;Байт;С интерфейса;На интерфейс\n".getBytes( "Cp1251" ) );

        for( Calendar hour : selector.getLogHours() ) {

            // The source is looked up again for every hour; its id and the hour together locate
            // that hour's log.
            Source source = new SourceManager(con).getSource(task.getSourceId());

            final IPHourlyDataLog dataLog = new IPHourlyDataLog( setup, source.getId(), hour );
            final long hourMillis = dataLog.getHourInMillis();

            FlowReader reader;
            // Drains every reader of the hour, and every chunk of each reader, until each returns
            // null. Only the first size slots of a chunk's array hold flows.
            while( (reader = (FlowReader)dataLog.nextReader( null, false )) != null ) {
                FlowArray<? extends Data> chunk;
                while( (chunk = reader.readChunk()) != null ) {
                    int size = chunk.size;
                    for( int i = 0; i < size; i++ ) {
                        Data flow = chunk.array[i];
                        // The selector judges each flow against the hour's start time; only client
                        // records are written and tallied.
                        FlowSelector.Result result = selector.test( hourMillis, flow );

                        if( result.isClientRecord ) {
                            out.write( TimeUtils.format( new Date( flow.getMilliseconds() ), "dd.MM.yyyy HH:mm:ss" ).getBytes( "Cp1251" ) );
                            out.write( ";".getBytes( "Cp1251" ) );
                            out.write( IPUtils.convertLongIpToString( flow.getSrcAddress() ).getBytes( "Cp1251" ) );
                            out.write( ";".getBytes( "Cp1251" ) );
                            out.write( String.valueOf( flow.getSrcPort() ).getBytes( "Cp1251" ) );
                            out.write( ";".getBytes( "Cp1251" ) );
                            out.write( IPUtils.convertLongIpToString( flow.getDstAddress() ).getBytes( "Cp1251" ) );
                            out.write( ";".getBytes( "Cp1251" ) );
                            out.write( String.valueOf( flow.getDstPort() ).getBytes( "Cp1251" ) );
                            out.write( ";".getBytes( "Cp1251" ) );
                            out.write( String.valueOf( flow.getOctets() ).getBytes( "Cp1251" ) );
                            out.write( ";".getBytes( "Cp1251" ) );
                            out.write( String.valueOf( flow.getInputInterface() ).getBytes( "Cp1251" ) );
                            out.write( ";".getBytes( "Cp1251" ) );
                            out.write( String.valueOf( flow.getOutputInterface() ).getBytes( "Cp1251" ) );
                            out.write( "\n".getBytes( "Cp1251" ) );

                            // Direction 1 credits the flow's source address to the incoming tally;
                            // any other direction credits the destination address to the outgoing
                            // tally.
                            if ( result.direction == 1)
                                trafficReport.addFromHost(flow.getSrcAddress(), flow.getOctets());
                            else
                               trafficReport.addToHost(flow.getDstAddress(), flow.getOctets());
                        }
                    }
                }
            }
        }

        // Appends host counts and top hosts to the body, so it must run after all rows are read
        // and before the body is written.
        trafficReport.addAnalize( messageBody );

        long createEndTime = System.currentTimeMillis();

        // The elapsed time covers only the log reading and scratch-file writing.
        logger.info( "file writing by " + (createEndTime - startTime)  );

        out.flush();
        out.close();

        // Written as "&lt;selector name&gt;.tmp" and renamed only when complete, so the "txt"
        // count below never includes a file still being written.
        fileName.append( File.separator );
        fileName.append( selector.getFileName() );
        fileName.append( ".tmp" );

        logger.debug( "Create_detail file => " + fileName.toString() );

        out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( fileName.toString() ) ) );
        // Output layout: the message body first, then the raw rows copied from the scratch file in
        // 2048-byte blocks.
        out.write( messageBody.toString().getBytes( "Cp1251" ) );
        DataInputStream in = new DataInputStream( new BufferedInputStream( new FileInputStream( tempFileName.toString() ) ) );

        int bufSize = 2048;

        byte[] buf = new byte[ 2048 ];

        int len = 0;
        while (   (len = in.read( buf )) != -1  ) {
            out.write( buf, 0, len );
        }

        in.close();

        out.flush();
        out.close();

        logger.debug( "Rename_detail file to txt" );

        File from = new File( fileName.toString() );
        // Swaps the trailing ".tmp" (4 chars) for "_&lt;sourceId&gt;.txt", e.g. "x.tmp" with
        // source 7 becomes "x_7.txt".
        fileName.replace( fileName.length() - 4, fileName.length(), "_" + task.getSourceId() + ".txt" );
        File to = new File( fileName.toString() );

        // Any existing file with the target name is replaced. A failed rename raises an alarm, but
        // the steps below still run.
        if( to.exists() ) {
            to.delete();
        }

        if( !from.renameTo( to ) ) {
            sendAlarm( "Ошибка переименования файла", from.toString() + " в " + to.toString() );
        }

        //Если количество переименованных файлов равно количеству суммаризированных,
        //создаем zip архив и удаляем все временные файлы
        String [] fileList = folder.list( new FilenameFilter() {
            public boolean accept( File dir, String name )
            {
                // Matches any name whose last three letters are txt, so the .tmp files of sources
                // still being written are not counted.
                return name.substring( name.length() - 3 ).equals( "txt" );
            }
        } );

        // Each finished source adds one txt file. The call that brings the count to the task count
        // builds the archive; earlier calls stop here and leave their files in place.
        if( fileList.length == task.getCount() ) {
            logger.info( "Start create zip file => " + folderName + "/" + task.getFileName() + ".zip" );

            // The archive is written beside the per-task folder as the task file name plus .zip,
            // with one entry per txt file under its bare name.
            ZipOutputStream zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream( folderName + File.separator + task.getFileName() + ".zip" ) ) );

            for( String fName : fileList ) {

                logger.debug( "Read file =>" + folderName + "/" + task.getFileName() + "/" + fName );

                zos.putNextEntry( new ZipEntry( fName ) );
                FileInputStream inStream = new FileInputStream( folderName + File.separator + task.getFileName() + File.separator + fName );
                byte[] buffer = new byte[1000000];
                len = -1;
                while ( (len = inStream.read( buffer )) != -1 ) {
                  zos.write( buffer, 0, len );
                }
                zos.closeEntry();
                inStream.close();
            }
            zos.flush();
            zos.close();

            for ( String fName : fileList ) {
                //файл заархивирован, удаляем его
                file = new File( folder.getAbsolutePath() + File.separator + fName );
                if (!file.delete()) {
                    sendAlarm( "Ошибка удаления файла", file.getAbsolutePath() );
                }
            }

            // The scratch file goes only now, because the folder itself can be removed only once
            // it is empty.
            file = new File( tempFileName.toString() );
            file.delete();

            file = new File( folder.getAbsolutePath() );
            if (!file.delete()) {
                sendAlarm( "Ошибка удаления файла", file.getAbsolutePath() );
            }

        }

    }

    @Override
    protected void sendDetailImpl( DefaultServerSetup setup, Connection con, DetailCreateTask task, RowSelector selector,
                                   Iterable<IPHourlyDataLog> logs, StringBuilder messageBody, String subject ) throws Exception
    {
        // This maker produces output only through createDetail; this path always throws.
        throw new UnsupportedOperationException();
    }

}
