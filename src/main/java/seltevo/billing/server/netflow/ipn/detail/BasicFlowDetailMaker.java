/*
 * Builds the flow detail for a task as one or more mails, each with a zipped CSV of the flows the
 * selector accepts. sendDetailImpl calls sendDetailPart with a part number starting at 1 until a
 * part reports that no data remains. Every part reads from the same data-log iterator and adds to
 * the same TrafficAnalizeReport. So each part resumes where the previous one stopped, and the
 * traffic summary covers all parts. The summary is appended to the message text only for the final
 * part.
 */
package seltevo.billing.server.netflow.ipn.detail;

import seltevo.billing.server.ipn.bean.DetailCreateTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.kernel.network.flow.FlowSelector;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public class BasicFlowDetailMaker extends FlowDetailMaker
{
	private static final Logger logger = Logger.getLogger(BasicFlowDetailMaker.class);
    
	/**
	 * With no data logs at all, the first call still sends one mail with a header-only CSV, marked
	 * as the last part.
	 */
	protected void sendDetailImpl( final DefaultServerSetup setup, Connection con, final DetailCreateTask task, final RowSelector selector, final Iterable<IPHourlyDataLog> dataLogs, StringBuilder messageTxt, String subject ) throws Exception
    {
    	TrafficAnalizeReport trafficAnalize = new TrafficAnalizeReport();
		Iterator<IPHourlyDataLog> dataLogIterator = dataLogs.iterator();
		int n=0;
		while( true )
		{
			n++;
			if( !sendDetailPart( trafficAnalize, setup, con, task, selector, dataLogIterator, messageTxt, subject, n ) )
			{
				break;	
			}
		}		
    }
    
    /**
     * Returns true when it stopped early because the buffer passed the size limit while logs
     * remain, which tells the caller to send another part.
     */
    protected boolean sendDetailPart( final TrafficAnalizeReport trafficAnalize, final DefaultServerSetup setup, Connection con, final DetailCreateTask task, final RowSelector selector, final Iterator<IPHourlyDataLog> dataLogsIterator, StringBuilder messageTxt, String subject, int n  ) throws Exception
    {
    	boolean nextFileExists = false;
    	
    	// -1 is the Deflater default compression level; the size limit defaults to 4000000 bytes
    	// of compressed output.
    	int compressionLevel = setup.getInt("ipn.collector.detail.compression.level", -1);
    	final int MAX_ATTACH_SIZE = setup.getInt( "ipn.collector.detail.max.attach.size", 4000000 ); 
    	
        final ByteArrayOutputStream bos = new ByteArrayOutputStream( 1000000 );
		final ZipOutputStream zos = new ZipOutputStream( bos );
		zos.setLevel( compressionLevel );
		zos.putNextEntry( new ZipEntry( "detail.csv" ));
		// The PrintStream encodes text into the zip entry as cp1251 and has autoflush off, so it
		// must be flushed explicitly before the buffer size means anything.
		PrintStream csvReport = new PrintStream( zos, false, "cp1251" );							
		csvReport.append( "Время;С адреса;С порта;На адрес;На порт;Байт;С интерфейса;На интерфейс\n" ); 
        final DateFormat df = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );
        FlowSelector.Result r;
        long h;
		IPHourlyDataLog dl;
		FlowReader fr;
		FlowArray<? extends Data> b;
		Data flow;
		int size, i;
		
		while( dataLogsIterator.hasNext() )
		{
			dl = dataLogsIterator.next();
			h = dl.getHourInMillis();
			while( (fr = dl.nextReader( null, false )) != null )
			{
				while( (b = fr.readChunk()) != null )
				{
					size = b.size;
					for( i=0; i<size; i++ )
					{
						flow = b.array[i];
						// The selector receives the log's hour with each flow; only client records
						// are written and counted, direction 1 by source address and any other
						// direction by destination address.
						r = selector.test( h, flow );
	
						if( r.isClientRecord )
						{
							printToCsv( csvReport, flow, df );
							
							if( r.direction == 1 ) 
							{
								trafficAnalize.addFromHost( flow.getSrcAddress(), flow.getOctets() );
							}
							else
							{
								trafficAnalize.addToHost( flow.getDstAddress(), flow.getOctets() );
							}
						}
					}
				}
			}

			// Flushing pushes buffered text into the zip stream, so bos.size() includes this log's
			// compressed output before the limit check.
			csvReport.flush();
			if( logger.isDebugEnabled() ) logger.debug( bos.size() );
			// The check runs only after a whole hourly log, so a part can exceed the limit by up
			// to one log's output; with a 4000000 limit, 3900000 bytes before a log that adds
			// 500000 close the part at about 4400000. Nothing is split when this was the last log.
			if( dataLogsIterator.hasNext() && bos.size() > MAX_ATTACH_SIZE )
			{
				nextFileExists = true;
				break; 
			}
			
		}

		csvReport.flush();
		// The entry and stream must be closed before the bytes are attached, because closing
		// writes the archive's central directory.
		zos.closeEntry();
		zos.flush();
		zos.close();
		
		csvReport = null;
		
		if( !nextFileExists )
		{
			trafficAnalize.addAnalize( messageTxt );
		}
		
		String fileName = "detail.zip";
		
		Multipart multipart = new MimeMultipart();
		MimeBodyPart attach = new MimeBodyPart();
		multipart.addBodyPart( attach );
		
		DataSource ds = new DataSource(){
        
			public String getContentType()
			{
				return "application/zip";
			}
			
			public InputStream getInputStream() throws IOException
			{
				// Each call wraps a fresh copy of the buffer, so the mail code can read the
				// attachment more than once.
				return new ByteArrayInputStream( bos.toByteArray() );
			}
	
			public String getName()
			{
				return "detail.zip"; 
			}
			
			public OutputStream getOutputStream() throws IOException
			{
				return null; 
			}};		
			
		attach.setDataHandler( new DataHandler( ds ));
		attach.setFileName( "detail.zip" );
		
		String fullSubject = null;
		// For three parts the subjects are "subject [1]", "subject [2]" and "subject [LAST]".
		if( nextFileExists )
		{
			fullSubject = subject + " ["+n+"]";
		}
		else
		{
			fullSubject = subject + " [LAST]";		
		}

		sendDetailMail( setup, task, fullSubject, messageTxt, attach );
		
		return nextFileExists;
    }
    
}
