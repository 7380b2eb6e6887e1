/*
 * Extends the JasperReports detail so the ZIP also holds a CSV copy of the rows fed to the report.
 * While the report fills, each row the data source advances to is also printed into a detail.csv
 * entry, ahead of the PDF or HTML entry.
 */
package seltevo.billing.server.netflow.ipn.detail;

import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.Data;

public class MixedJRFlowDetailMaker extends JRFlowDetailMaker
{
    @Override
    protected JasperPrint fillReport( JasperReport report, Map<String, Object> properties,
                                      Iterable<IPHourlyDataLog> logs, RowSelector selector, ZipOutputStream zos )
        throws JRException, IOException
    {
        DateFormat dateFormat = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss" );
        zos.putNextEntry( new ZipEntry( "detail.csv" ) );
        // Writes cp1251 text straight into the open ZIP entry. The stream is never closed, because
        // that would close the ZIP itself.
        final PrintStream csvReport = new PrintStream( zos, false, "cp1251" );
        csvReport.append( "Время;С адреса;С порта;На адрес;На порт;Байт;С интерфейса;На интерфейс\n" );

        JRDataSource dataSource = new DetailJRDataSource( logs, selector )
        {
            @Override public boolean next() throws JRException
            {
                // A row goes to the CSV only after the parent has moved onto it, so the file
                // follows the rows the fill engine pulls.
                if( super.next() ) {
                    Data flow = (Data)current;
                    printToCsv( csvReport, flow, dateFormat );
                    return true;
                } else {
                    return false;
                }
            }
        };
        JasperPrint result = JasperFillManager.fillReport( report, properties, dataSource );
        // Pushes any pending characters into the entry before it is closed and the export entry
        // starts.
        csvReport.flush();
        zos.closeEntry();
        return result;
    }
}
