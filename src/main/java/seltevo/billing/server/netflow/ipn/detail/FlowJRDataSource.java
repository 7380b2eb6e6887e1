/*
 * Streams Data flow records from a sequence of hourly logs as a rewindable JasperReports data
 * source. It keeps a cursor made of the log iterator, the current log, that log's current
 * FlowReader, the chunk last read and a position inside that chunk. moveFirst restarts the cursor
 * at the first chunk that is not null. next serves the records of that chunk, then reads further
 * chunks, readers and logs in order. newField maps report field names to Data getters, and the
 * static helper builds the hour-by-hour log sequence.
 */
package seltevo.billing.server.netflow.ipn.detail;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.reports.AbstractJRDataSource;

public class FlowJRDataSource
        extends AbstractJRDataSource<AbstractJRDataSource.JRDataSourceField<Data, Object>, Data>
        implements JRRewindableDataSource
{
    
    /**
     * Kept so that moveFirst can call iterator() again, which makes a rewind start over from the
     * first log.
     */
    private final Iterable<IPHourlyDataLog> logsIterable;
    private Iterator<IPHourlyDataLog> logs;
    public IPHourlyDataLog log;
    private FlowReader reader;
    private FlowArray<? extends Data> flowArray;
    /**
     * Index of the current record in flowArray; moveFirst sets it to -1 so the first next()
     * returns element 0.
     */
    private int position;
    
    /**
     * Positions the cursor at once; a JRException from moveFirst is printed and not thrown.
     */
    public FlowJRDataSource(Iterable<IPHourlyDataLog> logsIterable)
    {
        this.logsIterable = logsIterable;
        try
        {
            moveFirst();
        } catch (JRException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public void moveFirst() throws JRException
    {
        logs = logsIterable.iterator();
        position = -1;
        flowArray = null;
        reader = null;
        // find the first reader that yields a chunk, going through the logs in order
nextLog:
        while (logs.hasNext())
        {
            log = logs.next();
            do
            {
                // A null reader means this log has no more readers, so the search moves to the
                // next log. A null chunk means this reader is used up, so the next reader of the
                // same log is tried.
                reader = (FlowReader)log.nextReader(null, false);
                if (reader == null)
                    continue nextLog;
            }
            while ((flowArray = reader.readChunk()) == null);
            break;
        }
        // When no chunk is found, an empty array makes the first next() skip straight to reading
        // another chunk.
        if (flowArray == null)
            flowArray = new FlowArray<>(new Data[]{});
        if (reader == null)
        {
            reader = new FlowReader()
            {
                
                @Override
                public FlowArray<? extends Data> readChunk()
                {
                    return null;
                }
            };
        }
    }

    @Override
    public boolean next() throws JRException
    {
        // Example: with a chunk of 3 records, calls return positions 0, 1 and 2. The fourth call
        // sees 3 and reads a new chunk.
        position++;
        if (position < flowArray.size)
        {
            current = flowArray.array[position];
            return true;
        }
        // Set to 0 because a record found in the new chunk is returned from index 0.
        position = 0;
        for (;;)
        {
            flowArray = reader.readChunk();
            if (flowArray == null)
            {
                // current reader is exhausted: take the next reader, moving on to the next log when needed
                reader = log == null ? null : (FlowReader)log.nextReader(null, false);
                while (reader == null)
                {
                    if (!logs.hasNext())
                        return false;
                    log = logs.next();
                    reader = (FlowReader)log.nextReader(null, false);
                }
                continue;
            }
            // A chunk of size 0 fails this check, so the loop reads again instead of returning.
            if (position < flowArray.size)
            {
                current = flowArray.array[position];
                return true;
            }
        }
    }

    /**
     * Gives one IPHourlyDataLog per hour from hour1 through hour2 inclusive, compared at hour
     * precision, so 10:00 to 12:00 yields 10, 11 and 12. The first log is made eagerly, so at
     * least one is given even when hour1 is after hour2. Each iterator() call starts again from a
     * clone of hour1, and the caller's calendar is never advanced.
     */
    public static Iterable<IPHourlyDataLog> newIPHourlyDataLogIterable(
            final DefaultServerSetup setup, final int sourceId, final Calendar hour1, final Calendar hour2)
    {
        return new Iterable<IPHourlyDataLog>()
        {

            @Override
            public Iterator<IPHourlyDataLog> iterator()
            {
                return new Iterator<IPHourlyDataLog>()
                {
                    private final Calendar hour = (Calendar) hour1.clone();
                    private IPHourlyDataLog dataLog = new IPHourlyDataLog(setup, sourceId, hour);

                    @Override
                    public boolean hasNext()
                    {
                        if (dataLog != null)
                            return true;
                        else
                            return false;
                    }

                    @Override
                    public IPHourlyDataLog next()
                    {
                        IPHourlyDataLog current = dataLog;
                        // The following hour is found before the current log is returned, so
                        // hasNext needs only a null check.
                        hour.add(Calendar.HOUR_OF_DAY, 1);
                        if (TimeUtils.compare(hour, hour2, Calendar.HOUR_OF_DAY) <= 0)
                            dataLog = new IPHourlyDataLog(setup, sourceId, hour);
                        else
                            dataLog = null;

                        return current;
                    }

                    @Override
                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Each known name returns a field that reads that attribute from the Data record and returns
     * it boxed. Any other name returns a field whose value is always null.
     */
    @Override
    protected JRDataSourceField<Data, Object> newField(JRField jrField)
    {
        String name = jrField.getName();
        if ("srcAddress".equals(name))
            return new JRDataSourceField<Data, Object>()
            {
                
                @Override
                public Long getValue(Data val) throws JRException
                {
                    return val.getSrcAddress();
                }
                
            };
        else if ("dstAddress".equals(name))
            return new JRDataSourceField<Data, Object>()
            {
                
                @Override
                public Long getValue(Data val) throws JRException
                {
                    return val.getDstAddress();
                }
                
            };
        else if ("inputInterface".equals(name))
            return new JRDataSourceField<Data, Object>()
            {
                
                @Override
                public Integer getValue(Data val) throws JRException
                {
                    return val.getInputInterface();
                }
                
            };
        else if ("outputInterface".equals(name))
            return new JRDataSourceField<Data, Object>()
            {
                
                @Override
                public Integer getValue(Data val) throws JRException
                {
                    return val.getOutputInterface();
                }
                
            };
        else if ("octets".equals(name))
            return new JRDataSourceField<Data, Object>()
            {
                
                @Override
                public Long getValue(Data val) throws JRException
                {
                    return val.getOctets();
                }
                
            };
        else if ("milliseconds".equals(name))
            return new JRDataSourceField<Data, Object>()
            {
                
                @Override
                public Long getValue(Data val) throws JRException
                {
                    return val.getMilliseconds();
                }
                
            };
        else if ("packets".equals(name))
            return new JRDataSourceField<Data, Object>()
            {
                
                @Override
                public Long getValue(Data val) throws JRException
                {
                    return val.getPackets();
                }
                
            };
        else if ("diffServ".equals(name))
            return new JRDataSourceField<Data, Object>()
            {
                
                @Override
                public Integer getValue(Data val) throws JRException
                {
                    return val.getDiffServ();
                }
                
            };
        else
            return new JRDataSourceField<Data, Object>()
            {
                
                @Override
                public Object getValue(Data val) throws JRException
                {
                    return null;
                }
                
            };
    }
    
}
