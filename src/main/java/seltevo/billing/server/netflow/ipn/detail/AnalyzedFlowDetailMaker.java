/*
 * Builds a traffic detail archive for one task in memory and mails it as a single zip attachment.
 * sendDetailImpl reads the flow records from the hourly logs in one pass. It writes each record to
 * a CSV entry, sums bytes per minute into two time series, and feeds a FlowAnalyzer by direction.
 * The series then become a PNG step chart, and the analyzer's totals become an XHTML report whose
 * img tag points at that PNG by its entry name. The entries are written in order into one
 * ZipOutputStream, and the stream must be closed before its bytes are taken for the attachment.
 */
package seltevo.billing.server.netflow.ipn.detail;

import seltevo.billing.server.ipn.bean.DetailCreateTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.general.SeriesException;
import org.jfree.data.time.Minute;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;

import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLogUtils;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.FlowAnalyzer;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.reports.Charts;

public class AnalyzedFlowDetailMaker
    extends FlowDetailMaker
{
    public int i = 0;
    
    /**
     * Produces detail.csv, detail.png and detail.html inside one in-memory zip, then hands it to
     * sendDetailMail as an attachment named detail.zip. The per-minute totals are only moved into
     * the series when the minute changes, so the minute still open when the loop ends is added
     * separately afterwards.
     */
    @Override
    protected void sendDetailImpl(DefaultServerSetup setup, Connection con, DetailCreateTask task, RowSelector rows, Iterable<IPHourlyDataLog> logIterable, StringBuilder messageBody, String messageSubject) throws Exception
    {
        // The 512 KB figure is only the starting capacity; the buffer grows as the archive grows.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(512 * 1024);
        ZipOutputStream zos = new ZipOutputStream(bos);
        
        // The level comes from the setup parameter, and Deflater's default is used when the
        // parameter is absent.
        zos.setLevel(setup.getInt("ipn.collector.detail.compression.level", Deflater.DEFAULT_COMPRESSION));
        
        zos.putNextEntry(new ZipEntry("detail.csv"));
        
        // The PrintStream wraps the zip stream directly, so text is encoded as cp1251 inside the
        // entry. It is flushed but never closed, because closing it would also close the zip
        // stream and stop the later entries from being written.
        PrintStream csvReport = new PrintStream(zos, false, "cp1251");
        
        csvReport.append("Время;С адреса;С порта;На адрес;На порт;Байт;С интерфейса;На интерфейс\n");
        
        FlowArray<IPDataLogUtils.FlowDetail> fa;
        IPDataLogUtils.FlowDetail d;
        
        int l;

        // Holds the minute bucket currently being summed; -1 means no record has been seen yet.
        long startMilliseconds = -1;

        DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        
        FlowAnalyzer analyzer = new FlowAnalyzer();
        
        // lastFlowMilliseconds is the bucket before startMilliseconds and is used to find skipped
        // minutes. The two totals hold the bytes of the open minute only.
        long flowMilliseconds = -1, lastFlowMilliseconds = -1,
                totalInputOctets = 0, totalOutputOctets = 0;
        
        TimeSeriesEx inputSeries = new TimeSeriesEx("Входящий трафик (КБ)", Minute.class);
        TimeSeriesEx outputSeries = new TimeSeriesEx("Исходящий трафик (КБ)", Minute.class);
        
        RegularTimePeriod period = null;
        
        // The iterator yields FlowArray batches, with 10000 passed as the size argument. Each
        // batch's array is read only up to its size field, because slots past that are not valid
        // records.
        for(Iterator<?> iterator = IPDataLogUtils.newFlowDetailIterable(logIterable, rows, 10000).iterator();
                iterator.hasNext(); )
        {
            fa = (FlowArray<IPDataLogUtils.FlowDetail>)iterator.next();
            
            for(l = 0; l < fa.size; l++)
            {
                d = fa.array[l];
                
                // Truncates the timestamp down to the start of its minute. For example, 125000 ms
                // becomes (125000 / 60000) * 60000 = 120000 ms.
                flowMilliseconds = (d.milliseconds / 60000) * 1000 * 60;
                
                // A new minute closes the open one. On the very first record only the bookkeeping
                // below runs, because there is nothing yet to close.
                if(flowMilliseconds != startMilliseconds)
                {
                    if(startMilliseconds != -1)
                    {
                        // Zero points are written for minutes strictly between the previous bucket
                        // and the one being closed. With buckets 10:00 and then 10:03, closing
                        // 10:03 adds zeros at 10:01 and 10:02 before 10:03's own value.
                        if(lastFlowMilliseconds != -1)
                            for(long i = lastFlowMilliseconds + 60000; i < startMilliseconds; i += 60000)
                            {
                                // fill skipped minutes with zeros
                                period = new Minute(new Date(i));
                                inputSeries.addOrPlus(period, 0);
                                outputSeries.addOrPlus(period, 0);
                            }
                        
                        //add minute to inputSeries and outputSeries
                        period = new Minute(new Date(startMilliseconds));
                        // Bytes are stored as kilobytes, for example 3072 octets become 3.0.
                        // addOrPlus sums into a minute that already exists, so records arriving
                        // out of time order still add to the right point.
                        inputSeries.addOrPlus(period, (double)totalInputOctets / 1024d);
                        outputSeries.addOrPlus(period, (double)totalOutputOctets / 1024d);
                        
                        totalInputOctets = 0;
                        totalOutputOctets = 0;
                    }
                    
                    // The order matters: the old start must become the previous bucket before the
                    // new minute overwrites it.
                    lastFlowMilliseconds = startMilliseconds;
                    startMilliseconds = flowMilliseconds;
                }
                
                // 1 - input direction
                if(d.direction == 1)
                {
                    totalInputOctets += d.octets;
                    // Input is keyed by source address and output by destination address, so the
                    // analyzer groups traffic by the remote side of each flow.
                    analyzer.input(d.srcAddress, d);
                }
                else
                {
                    totalOutputOctets += d.octets;
                    analyzer.output(d.dstAddress, d);
                }
                
                printToCsv(csvReport, d, sdf);
            }
        }

        // flowMilliseconds stays -1 only when no record was read at all. Otherwise it equals the
        // open minute, whose totals have not been added yet.
        if(flowMilliseconds != -1)
        {
            period = new Minute(new Date(flowMilliseconds));
            
            inputSeries.addOrPlus(period, (double)totalInputOctets / 1024d);
            outputSeries.addOrPlus(period, (double)totalOutputOctets / 1024d);
        }
        
        // Pushes the PrintStream's buffered characters into the zip entry before the entry is
        // closed. Without this, the tail of the CSV would be lost or would leak into the next
        // entry.
        csvReport.flush();
        
        zos.closeEntry();
         
        TimeSeriesCollection dataset = new TimeSeriesCollection();
        
        dataset.addSeries(inputSeries);
        dataset.addSeries(outputSeries);
        
        zos.putNextEntry(new ZipEntry("detail.png"));
        
        // The chart is rendered at 832 by 275 pixels straight into the zip entry. The HTML body
        // div is 842px wide, so the image fits inside it.
        ChartUtilities.writeChartAsPNG(zos,
                Charts.createTimeSeriesChart(new XYStepRenderer(), dataset),
                832,275, new ChartRenderingInfo(), true, 0);
        
        // The series and the analyzer are cleared once their entry is written, because nothing
        // after that point reads them.
        inputSeries.clear();
        outputSeries.clear();
        
        
        zos.closeEntry();
        
        zos.putNextEntry(new ZipEntry("detail.html"));
        
        writeHTML(zos, analyzer, task, setup);
        
        analyzer.clear();
        
        zos.closeEntry();
        zos.flush();
        // Closing writes the zip's central directory. Taking the bytes before this would give an
        // archive that cannot be opened.
        zos.close();
        zos = null;
        
        final byte[] data = bos.toByteArray();
        bos = null;
        
        
        String fileName = "detail.zip";
        

        Multipart m = new MimeMultipart();
        
        MimeBodyPart attach = new MimeBodyPart();
        m.addBodyPart(attach);
        
        
        // The data source serves the finished byte array. Each call to getInputStream returns a
        // fresh stream from the start, so the mail layer can read the attachment more than once.
        DataSource ds = new DataSource() {
            
            public String getName()
            {
                return "detail.zip";
            }
            
            public String getContentType()
            {
                return "application/zip";
            }
            
            public InputStream getInputStream() throws IOException
            {
                return new ByteArrayInputStream(data);
            }
            
            public java.io.OutputStream getOutputStream() throws java.io.IOException
            {
                return null;
            }
        };
        
        attach.setDataHandler(new DataHandler(ds));
        
        attach.setFileName(fileName);

        sendDetailMail(setup, task, messageSubject, messageBody, attach);
    }
    
    /**
     * A TimeSeries variant whose add sums values into an existing period instead of storing a
     * second item for the same time. It relies on the superclass's protected data list and
     * timePeriodClass field.
     */
    class TimeSeriesEx extends TimeSeries
    {        
        public TimeSeriesEx(String name, Class timePeriodClass)
        {
            super(name, timePeriodClass);
        }
        
        /**
         * Rejects periods of the wrong class first, then takes one of three paths. It appends when
         * the series is empty or the period is later than the last one. Otherwise it
         * binary-searches the sorted list, inserting at the search's position when the period is
         * absent and adding to the value when it is present. For example, adding 2.0 to a minute
         * that holds 3.0 leaves 5.0.
         */
        public void addOrPlus(RegularTimePeriod period, double value)
        {
            TimeSeriesDataItem item = new TimeSeriesDataItem(period, value);

            if (!item.getPeriod().getClass().equals(timePeriodClass))
            {
                StringBuffer b = new StringBuffer();
                b.append("You are trying to add data where the time period class ");
                b.append("is ").append(item.getPeriod().getClass().getName());
                b.append(", but the TimeSeries is expecting an instance of ");
                b.append(this.timePeriodClass.getName()).append(".");
                throw new SeriesException(b.toString());
            }
        
            int count = getItemCount();
            if (count == 0)
            {
                data.add(item);
                removeAgedItems(false);  // remove old items if necessary, but
                                         // don't notify anyone, because that
                                         // happens next anyway...
                fireSeriesChanged();
            }
            else
            {
                RegularTimePeriod last = getTimePeriod(getItemCount() - 1);
                // The common case of in-order minutes is handled by appending, which avoids the
                // search.
                if (item.getPeriod().compareTo(last) > 0)
                {
                    data.add(item);
                    removeAgedItems(false);  // remove old items if necessary,
                                             // but don't notify anyone, because
                                             // that happens next anyway...
                    fireSeriesChanged();
                }
                else
                {
                    // an already present period gets the value added to it instead of being replaced
                    
                    int index = Collections.binarySearch(this.data, item);
                    // A negative result from binarySearch encodes the insertion point as -(point)
                    // - 1. For example, -3 means insert at index 2, which keeps the list sorted.
                    if (index < 0)
                    {
                        this.data.add(-index - 1, item);
                        removeAgedItems(false);  // remove old items if necessary,
                        // don't notify anyone, just yet...
                        fireSeriesChanged();
                    }
                    else
                    {
                        TimeSeriesDataItem existing = (TimeSeriesDataItem)this.data.get(index);
                        // This assumes the existing value is not null. Items added through this
                        // method always carry a number, since the value is a primitive double.
                        existing.setValue(new Double(existing.getValue().doubleValue() + value));
                        removeAgedItems(false);  // remove old items if necessary,
                                                 // don't notify anyone, just yet...
                        fireSeriesChanged();
                    }
                }
            }
        }
    }
    
    /**
     * Writes a complete XHTML document to the stream in cp1251, declared as windows-1251 so
     * browsers decode it the same way. Any exception is printed and not thrown, so sending goes on
     * with whatever part of the entry was written.
     */
    protected void writeHTML(OutputStream out, FlowAnalyzer analyzer, DetailCreateTask task, ParameterMap params)
    {
        String title;
        
        try
        {
            // The page title reuses the task's message body text. It appears both in the head and
            // as the first heading.
            title = getMessageBody(task).toString();
            
            final String XHTML_NS = "http://www.w3.org/1999/xhtml";
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter w = factory.createXMLStreamWriter(out,"cp1251");

            w.writeStartDocument("windows-1251", "1.0");

            w.writeCharacters("\n");

            //Create HTML DTD
            w.writeDTD("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 " +
                      "Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/" +
                      "xhtml1-strict.dtd\">");

            //Create the root element html
            w.writeStartElement("html");
            w.writeDefaultNamespace(XHTML_NS);

            w.writeStartElement("head");
            
            writeHTMLHead(w, title);
            
            //Write the style
            writeHTMLStyle(w);
            
            
            // Closes the head element.
            w.writeEndElement();
            
            w.writeCharacters("\n");
            
            //Write the body
            w.writeStartElement("body");

            // body
            {
                w.writeStartElement("div");
                w.writeAttribute("class", "body");

                // title
                {
                    w.writeStartElement("div");
                    w.writeAttribute("class", "title");
                    w.writeAttribute("id", "title");
                    w.writeCharacters(title);
                    w.writeEndElement();
                }

                // plot title
                {
                    w.writeStartElement("div");
                    w.writeAttribute("class", "title");
                    w.writeAttribute("id", "plot_title");
                    w.writeCharacters("Трафик в минуту (КБ)");
                    w.writeEndElement();
                }

                // plot
                {
                    w.writeStartElement("div");
                    w.writeAttribute("class", "plot");

                    // img
                    {
                        w.writeStartElement("img");
                        // Refers to the PNG by its entry name, so the image shows when the page is
                        // opened next to the unpacked detail.png.
                        w.writeAttribute("src", "detail.png");
                        w.writeAttribute("alt", "Трафик в минуту (КБ)");
                        w.writeEndElement();
                    }

                    w.writeEndElement();
                }

                // data title
                {
                    w.writeStartElement("div");
                    w.writeAttribute("class", "title");
                    w.writeAttribute("id", "data_title");
                    w.writeCharacters("Анализ");
                    w.writeEndElement();
                }

                // info
                writeInfo(w, analyzer, task, params);
                
                // table
                writeTable(w, analyzer, task, params);
                
                // The three closing calls here end div.body, then body, then html, in that order.
                w.writeEndElement();
            }
            
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndDocument();

            //Flush the output
            w.flush();
        }
        catch(Exception e)
        {
                e.printStackTrace();
        }
    }

    /**
     * Writes a fixed legend explaining the protocol columns and the kilobyte units. None of the
     * arguments besides the writer are used.
     */
    protected void writeInfo(XMLStreamWriter w, FlowAnalyzer analyzer, DetailCreateTask task, ParameterMap params)
    throws Exception
    {
        w.writeStartElement("div");
        w.writeAttribute("class", "info");
        
        w.writeCharacters("Распределение трафика по ip адресам, протоколам и портам, данные представлены в килобайтах.");
        w.writeEmptyElement("br");
        w.writeCharacters("HTTP - трафик характерный при работе с www ресурсами");
        w.writeEmptyElement("br");
        w.writeCharacters("SMTP - отправка почты");
        w.writeEmptyElement("br");
        w.writeCharacters("POP3/IMAP - прием почты");
        w.writeEmptyElement("br");
        w.writeCharacters("FTP - трафик характерный при работе с ftp ресурсами");
        w.writeEmptyElement("br");
        w.writeCharacters("UDP named - трафик получаемый в результате преобразований имен хостов в ip адрес или обратно, очень большой трафик по этому сервису характерен при заражении вирусами машин в локaльной сети");
        w.writeEmptyElement("br");
        w.writeCharacters("Данные представлены в отсортированном по уменьшению порядке");
        
        w.writeEndElement();
    }
    
    /**
     * Lays out a table where each analyzer entry takes four rows. The IP, the totals, HTTP and UDP
     * named cells span all four rows. Within the same four rows, the TCP/UDP/ICMP/other column and
     * the SMTP/POP3/IMAP/FTP column are stacked one value per row, each with an input and an
     * output cell.
     */
    protected void writeTable(XMLStreamWriter w, FlowAnalyzer analyzer, DetailCreateTask task, ParameterMap params)
    throws Exception
    {
        w.writeStartElement("table");
        w.writeAttribute("width", "100%");
        w.writeAttribute("cellpadding", "0");
        w.writeAttribute("cellspacing", "0");
        w.writeAttribute("border", "0");
        w.writeAttribute("class", "data");
        
        // thead
        {
            w.writeStartElement("thead");
            w.writeStartElement("tr");
            // The first header row has the IP cell spanning two rows and each group spanning two
            // columns. The second row then supplies ten input/output labels, two for each of the
            // five groups.
            writeTDWithClass(w, "IP", "2", "1", "line");
            writeTDWithClass(w, "Всего", "1", "2", "line");
            writeTDWithClass(w, "TCP/UDP/ICMP/Другое", "1", "2", "line");
            writeTDWithClass(w, "TCP: HTTP", "1", "2", "line");
            writeTDWithClass(w, "TCP: SMTP/POP3/IMAP/FTP", "1", "2", "line");
            writeTDWithClass(w, "UDP named", "1", "2", "line");

            w.writeEndElement();
            
            w.writeStartElement("tr");
            
            writeTD(w, "Вх.");
            writeTD(w, "Исх.");
            writeTD(w, "Вх.");
            writeTD(w, "Исх.");
            writeTD(w, "Вх.");
            writeTD(w, "Исх.");
            writeTD(w, "Вх.");
            writeTD(w, "Исх.");
            writeTD(w, "Вх.");
            writeTD(w, "Исх.");
            
            w.writeEndElement();
            
            w.writeEndElement();
        }
        
        // The decimal separator is forced to a dot so the output does not depend on the server's
        // locale. For example, 1536 bytes / 1024 formats as 1.50.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        
        DecimalFormat df = new DecimalFormat("########0.00", dfs);
        double div = 1024d;
        
        // Only the first maxResolve entries get a reverse name lookup, 5 unless the parameter says
        // otherwise. This bounds the number of DNS lookups per report.
        int i = 0, maxResolve = params.getInt("ipn.collector.detail.hostresolve", 5);
        
        // main table
        {
            w.writeStartElement("tbody");
                
            for(FlowAnalyzer.FlowAnalizerEntry f : analyzer.get())
            {
                w.writeStartElement("tr");
                
                if(i++ < maxResolve)
                {
                    String host = InetAddress.getByAddress(f.ip.address).getHostName(), ip = f.ip.toString();
                    
                    // When no name is found, the name matches the address text and only the
                    // address is printed. Otherwise both are shown in one cell, separated by a
                    // line break.
                    if(!ip.equals(host))
                    {
                        // IP адрес и его hostname
                        w.writeStartElement("td");
                        w.writeAttribute("rowspan", "4");
                        w.writeAttribute("class", "line");
                        w.writeCharacters(ip);
                        w.writeEmptyElement("br");
                        w.writeCharacters(host);
                        w.writeEndElement();
                    }
                    else
                    {
                        writeTDWithClass(w, f.ip.toString(), "4", "line");
                    }
                    
                }
                else
                {
                    writeTDWithClass(w, f.ip.toString(), "4", "line");
                }

                writeTDWithClass(w, df.format(f.input.getOctets() / div), "4", "line");
                writeTDWithClass(w, df.format(f.output.getOctets() / div), "4", "line");
                
                // These stacked cells carry no rowspan, so the TCP and SMTP values fill the first
                // of the four rows. The next three rows add UDP/POP3, ICMP/IMAP and other/FTP
                // beside them.
                writeTDWithClass(w, df.format(f.input.getOctetsTcp() / div), "line");
                writeTDWithClass(w, df.format(f.output.getOctetsTcp() / div), "line");
                writeTDWithClass(w, df.format(f.input.getOctetsTcpHttp() / div), "4", "line");
                writeTDWithClass(w, df.format(f.output.getOctetsTcpHttp() / div), "4", "line");
                writeTDWithClass(w, df.format(f.input.getOctetsTcpSmtp() / div), "line");
                writeTDWithClass(w, df.format(f.output.getOctetsTcpSmtp() / div), "line");
                writeTDWithClass(w, df.format(f.input.getOctetsUdpNamed() / div), "4", "line");
                writeTDWithClass(w, df.format(f.output.getOctetsUdpNamed() / div), "4", "line");
                
                w.writeEndElement();
                
                w.writeStartElement("tr");
                
                writeTD(w, df.format(f.input.getOctetsUdp() / div));
                writeTD(w, df.format(f.output.getOctetsUdp() / div));
                
                writeTD(w, df.format(f.input.getOctetsTcpPop3() / div));
                writeTD(w, df.format(f.output.getOctetsTcpPop3() / div));

                w.writeEndElement();
                
                w.writeStartElement("tr");
                
                writeTD(w, df.format(f.input.getOctetsIcmp() / div));
                writeTD(w, df.format(f.output.getOctetsIcmp() / div));
                
                writeTD(w, df.format(f.input.getOctetsTcpImap() / div));
                writeTD(w, df.format(f.output.getOctetsTcpImap() / div));

                w.writeEndElement();
                
                w.writeStartElement("tr");
                
                // The "other" traffic is the total minus ICMP, TCP and UDP. For example, 10240
                // total with 2048 TCP, 1024 UDP and 0 ICMP gives 7168 bytes, shown as 7.00.
                writeTD(w, df.format((f.input.getOctets() - f.input.getOctetsIcmp() - f.input.getOctetsTcp() - f.input.getOctetsUdp()) / div));
                writeTD(w, df.format((f.output.getOctets() - f.output.getOctetsIcmp() - f.output.getOctetsTcp() - f.output.getOctetsUdp()) / div));
                
                writeTD(w, df.format(f.input.getOctetsTcpFtp() / div));
                writeTD(w, df.format(f.output.getOctetsTcpFtp() / div));

                w.writeEndElement();
            }
            
            w.writeEndElement();
        }
        
        // main table
        w.writeEndElement();
    }
    
    /**
     * The meta charset repeats the document's encoding so the page is read correctly even where
     * the XML declaration is ignored.
     */
    protected void writeHTMLHead(XMLStreamWriter w, String title) throws XMLStreamException
    {
        w.writeStartElement("title");
        w.writeCharacters(title);
        w.writeEndElement();

        // <meta>
        w.writeStartElement("meta");
        w.writeAttribute("http-equiv", "Content-Type");
        w.writeAttribute("content", "text/html; charset=windows-1251");
        w.writeEndElement();
    }
    
    /**
     * Defines the classes and ids used by the body and the table: line, data, plot, body, title,
     * info, plot_title and data_title.
     */
    protected void writeHTMLStyle(XMLStreamWriter w) throws XMLStreamException
    {
        w.writeStartElement("style");
            
        w.writeCharacters("tbody td.line {border-top-style: solid; border-top-width: 1px; border-top-color: #000000;}\n");
        w.writeCharacters("table.data td {font-family: sansserif; font-size: 8.0px;}\n");
        w.writeCharacters("table.data thead td {font-weight: bold; padding: 1px;}\n");
        w.writeCharacters("div.plot {text-align: center;}\n");
        w.writeCharacters("div.body {margin:0 auto; width: 842px;}\n");
        w.writeCharacters("div.title {text-align: center; font-family: sansserif; font-size: 12.0px; font-weight: bold; margin-top: 20px;}\n");
        w.writeCharacters("div#plot_title, div#data_title {font-size: 11.0px}\n");
        w.writeCharacters("div.info {font-size: 8.0px}\n");
        
        w.writeCharacters("table.data {margin-top: 10px; border-bottom: solid 1px;}\n");
        
        w.writeEndElement();
    }
        
    private static final void writeTD(XMLStreamWriter w, String data) throws XMLStreamException
    {
        w.writeStartElement("td");
        w.writeCharacters(data);
        w.writeEndElement();
    }
    
    /**
     * Writes a cell with a rowspan and a class. It is used for the four-row cells in each data
     * block.
     */
    private static final void writeTDWithClass(XMLStreamWriter w, String data, String rowspan, String clazz) throws XMLStreamException
    {
        w.writeStartElement("td");
        w.writeAttribute("rowspan", rowspan);
        w.writeAttribute("class", clazz);
        w.writeCharacters(data);
        w.writeEndElement();
    }
    
    /**
     * Writes a cell with a rowspan, a colspan and a class. It is used only for the first header
     * row.
     */
    private static final void writeTDWithClass(XMLStreamWriter w, String data, String rowspan, String colspan, String clazz) throws XMLStreamException
    {
        w.writeStartElement("td");
        w.writeAttribute("rowspan", rowspan);
        w.writeAttribute("colspan", colspan);
        w.writeAttribute("class", clazz);
        w.writeCharacters(data);
        w.writeEndElement();
    }
    
    /**
     * Writes a cell with a class and no span. It is used for the stacked cells that start each
     * four-row block.
     */
    private static final void writeTDWithClass(XMLStreamWriter w, String data, String clazz) throws XMLStreamException
    {
        w.writeStartElement("td");
        w.writeAttribute("class", clazz);
        w.writeCharacters(data);
        w.writeEndElement();
    }
}
