/*
 * Builds a JasperReports detail for a traffic task and mails it as a zipped attachment.
 * sendDetailImpl loads the configured template and fills it through fillReport from the hourly
 * logs filtered by the row selector. It then exports the print to PDF or HTML inside one in-memory
 * ZIP stream. fillReport is the hook subclasses override: it gets the same ZIP stream and runs
 * before the main export entry is added, so anything it writes comes first in the archive. A
 * swap-file virtualizer, cached in a soft reference, keeps filled pages on disk during the fill.
 */
package seltevo.billing.server.netflow.ipn.detail;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.admin.reports.BGReportTemplate;
import seltevo.billing.server.ipn.bean.DetailCreateTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.util.JRSwapFile;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;

public class JRFlowDetailMaker extends FlowDetailMaker
{
    @Override
    public void init( ParameterMap setup )
    {
    }

    /**
     * A soft reference lets the collector reclaim the virtualizer under memory pressure;
     * getVirtualizer rebuilds it when the reference is empty or cleared.
     */
    private SoftReference<JRVirtualizer> virtualizer = null;

    private JRVirtualizer getVirtualizer ( ParameterMap setup )
    {
        // Reuses the cached instance while it is still reachable, otherwise creates one in the
        // "jrvirtualizer" temp directory.
        JRVirtualizer ret = virtualizer != null ? virtualizer.get() : null;
        if( ret == null ) {
            File tempDir = getTempDirectory( setup, "jrvirtualizer" );
            // Keeps at most 2 report pages in memory and swaps the rest to a file of 1024-byte
            // blocks that grows 1024 blocks at a time. The virtualizer owns that swap file, so
            // cleanup disposes of it.
            JRSwapFileVirtualizer virtualizer = new JRSwapFileVirtualizer( 2,
                                                                           new JRSwapFile( tempDir.toString(), 1024, 1024 ),
                                                                           true );
            ret = virtualizer;
            this.virtualizer = new SoftReference<JRVirtualizer>( virtualizer );
        }
        return ret;
    }

    /**
     * Deletes depth-first, children before their parent, because a directory can only be removed
     * once it is empty. listFiles returns null for plain files, which ends the recursion; failed
     * deletes are ignored.
     */
    private void deleteTree( File f )
    {
        File[] children = f.listFiles();
        if( children != null ) {
            for( File c : children ) {
                deleteTree( c );
            }
        }
        f.delete();
    }

    /**
     * Adds every file under dir as an entry named by its path below the starting folder, with "/"
     * between levels, e.g. images/a.png; empty directories produce no entry.
     */
    private void zip(ZipOutputStream zos, File dir, String folder) throws IOException {
        byte[] buffer;
        buffer = new byte[8192];
        int len;
        for (File f : dir.listFiles()) {
            if (!f.isDirectory()) {
                zos.putNextEntry(new ZipEntry(folder + f.getName()));
                FileInputStream fis = new FileInputStream(f);
                while ((len = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
                fis.close();
                zos.closeEntry();
            } else {
                zip( zos, f, folder + f.getName() + "/" );
            }
        }
    }

    /**
     * Fills from the selected log rows. The ZIP stream is unused here and is passed so subclasses
     * can write entries ahead of the export entry.
     */
    protected JasperPrint fillReport( JasperReport report, Map<String, Object> properties,
                                      Iterable<IPHourlyDataLog> logs, RowSelector selector, ZipOutputStream zos )
        throws JRException, IOException
    {
        return JasperFillManager.fillReport( report, properties,
                                             new DetailJRDataSource( logs, selector ) );
    }

    @Override
    protected void sendDetailImpl( DefaultServerSetup setup, Connection con, final DetailCreateTask task, RowSelector selector, Iterable<IPHourlyDataLog> logs,
                                   StringBuilder messageBody, String subject ) throws Exception
    {
         String type = setup.get( "ipn.collector.detail.jr.type", "html" );

         final boolean pdf = type.equals( "pdf" );

         String jrxml = setup.get( "ipn.collector.detail.jr.file", "ipn_detail.jrxml" );

         JasperReport report = BGReportTemplate.getJasperReport( setup, new File( jrxml ).toURI() );


        JRVirtualizer   virtualizer = getVirtualizer( setup );

        Map<String, Object> properties = new HashMap<String, Object>();

        properties.put( JRParameter.REPORT_VIRTUALIZER, virtualizer );

        // HTML is rendered as one unpaginated page; only PDF keeps page breaks.
        if( !pdf ) {
            properties.put( JRParameter.IS_IGNORE_PAGINATION, Boolean.TRUE );
        }
        properties.put( "task", task );

        // Module 1 gets the dialup login and session bounds. Any other module gets the address
        // range as dotted strings plus either the month bounds or a single hour.
        if( task.getModule() == 1 ) {
            properties.put( "login", task.getDialupLogin() );
            properties.put( "start", task.getSessionStart() );
            properties.put( "end", task.getSessionEnd() );
        } else {
            properties.put( "addr1", IPUtils.convertLongIpToString( task.getIpnFromAddr() ) );
            properties.put( "addr2", IPUtils.convertLongIpToString( task.getIpnToAddr() ) );
            if( task.isMonthPeriod() ) {
                properties.put( "start", task.getSessionStart() );
                properties.put( "end", task.getSessionEnd() );
            }
            else {
                // Covers one whole hour ending a millisecond before the next, e.g. 10:00:00.000 to
                // 10:59:59.999; cloning leaves the task's own calendar unchanged.
                Calendar date1 = task.getIpnHour();
                Calendar date2 = (Calendar)date1.clone();
                date2.add( Calendar.HOUR_OF_DAY, 1 );
                date2.add( Calendar.MILLISECOND, -1 );
                properties.put( "start", date1 );
                properties.put( "end", date2 );
            }
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream( 512*1024 );

        String fileName = "detail.zip";

        ZipOutputStream zos = new ZipOutputStream( bos );

        // The default of -1 keeps the deflater's default level; other values must be 0 to 9.
        zos.setLevel( setup.getInt( "ipn.collector.detail.compression.level" , -1 ) );

        JasperPrint print = fillReport( report, properties, logs, selector, zos );

        if( pdf ) {
            zos.putNextEntry( new ZipEntry( "detail.pdf" ) );
            JasperExportManager.exportReportToPdfStream( print, zos );
            zos.closeEntry();
        }
        else {
            // With no temp directory no HTML entry is written, so the archive holds only what
            // fillReport added.
            File tempDir = getTempDirectory( setup, "jrdetail" );
            if( tempDir != null ) {
                // A new directory per export, so no other export's files get into this one.
                File temp = Files.createTempDirectory( tempDir.toPath(), "detail_html" ).toFile();

                try {
                    // The exporter may write resource files beside detail.html; zip walks the
                    // directory recursively to pick them up.
                    JasperExportManager.exportReportToHtmlFile( print, (new File( temp, "detail.html" ).toString()) );

                    zip( zos, temp, "" );
                } finally {
                    // Removes the per-export directory even when the export or the zipping fails.
                    deleteTree( temp );
                }
            }
        }

        // Frees the swap-file pages of this print and disposes the owned swap file, so the cached
        // virtualizer is dropped and rebuilt for the next detail.
        virtualizer.cleanup();
        this.virtualizer = null;
        virtualizer = null;
        zos.flush();
        // Closing writes the ZIP central directory; without it the bytes taken below would not
        // form a readable archive.
        zos.close();
        zos = null;
        print = null;
        report = null;
        final byte[] data = bos.toByteArray();
        bos = null;

        Multipart multipart = new MimeMultipart();

        MimeBodyPart attach = new MimeBodyPart();

        multipart.addBodyPart( attach );

        // Serves the finished bytes as an application/zip source. Each getInputStream call starts
        // a fresh stream over the same array, so the mail layer can read it more than once.
        DataSource ds = new DataSource()
        {
            @Override public String getContentType()
            {
                return "application/zip";
            }

            @Override public InputStream getInputStream() throws IOException
            {
                return new ByteArrayInputStream( data );
            }

            @Override public String getName()
            {
                return "detail.zip";
            }

            @Override public OutputStream getOutputStream() throws IOException
            {
                return null;
            }
        };

        attach.setDataHandler( new DataHandler( ds ) );

        attach.setFileName( "detail.zip" );

        sendDetailMail(setup, task, subject, messageBody, attach);
    }
}
