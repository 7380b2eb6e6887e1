/*
 * Reads traffic log records one line at a time through the inherited reader. Lines split on tabs
 * and spaces into fromIp, fromPort, toIp, toPort and amount, and a 7-field line adds fromIface and
 * toIface. Null is returned only at the end of input. A malformed line yields an empty record, so
 * the caller keeps reading.
 */
package seltevo.billing.server.ipn;

import java.io.File;
import java.util.StringTokenizer;

import ru.seltevo.common.Utils;

/**
 * Класс для чтения записей из архива, передаваемого ZipIn'ом. <p>
 */
public class ZipLoadIn
    extends seltevo.billing.server.load.ZipLoadIn
{
    // Конструктор
    public ZipLoadIn( seltevo.billing.server.load.BaseLoader loader, File file )
    {
        super( loader, file );
    }

    /**
     * Считывает очередную запись из файла. <p>
     *
     * Если строки в файле закончились, возвращает <i>null</i>. <p>
     *
     * @return очередная запись лога
     */
    @Override
    public LogRecord getRecord()
    {
        LogRecord result = null;
        String line = null;

        try
        {
            line = reader.readLine();
            if( line == null )
            {
                return null;
            }

            result = new LogRecord();

            StringTokenizer record = new StringTokenizer( line, "\t " );
            // "167772161 1024 167772162 80 1500" has 5 tokens and is accepted; a 6-token line is
            // logged and returned as a blank LogRecord.
            if( record.countTokens() != 5 && record.countTokens() != 7 )
            {
                log.warn( "Skip line " + line );
                return result;
            }
            boolean isIface = record.countTokens() == 7;
            // Unparsable numbers default to 0 rather than rejecting the line.
            result.fromIp = Utils.parseLong( record.nextToken().trim(), 0 );
            result.fromPort = Utils.parseInt( record.nextToken().trim(), 0 );
            result.toIp = Utils.parseLong( record.nextToken().trim(), 0 );
            result.toPort = Utils.parseInt( record.nextToken().trim(), 0 );
            result.amount = Utils.parseLong( record.nextToken().trim(), 0 );
            result.isFull = true;

            if( isIface )
            {
                result.fromIface = Utils.parseInt( record.nextToken().trim(), 0 );
                result.toIface = Utils.parseInt( record.nextToken().trim(), 0 );
            }
        }
        catch( Exception err )
        {
            // After an exception the partly filled record, or null if the read itself failed, is
            // still returned.
            err.printStackTrace();
        }

        return result;
    }
}
