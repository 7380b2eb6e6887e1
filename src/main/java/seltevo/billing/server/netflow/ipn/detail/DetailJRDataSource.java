/*
 * Feeds flow detail rows to a JasperReports report and builds a traffic analysis of the same rows
 * as they are read. Rows arrive in chunks from an iterable that IPDataLogUtils makes from the data
 * logs and a RowSelector. position indexes the current chunk and moves on to the next chunk when
 * it runs past the end. Each row handed to the report is also given to a FlowAnalyzer, whose data
 * source analyzed() returns, so the analysis covers only rows already read. moveFirst restarts
 * both the chunk iteration and the analyzer, so a rewind does not count rows twice.
 */
package seltevo.billing.server.netflow.ipn.detail;

import java.util.Iterator;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;

import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLogUtils;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowAnalyzer;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.common.inet.IpAddress;
import ru.seltevo.common.reports.AbstractJRDataSource;

public class DetailJRDataSource extends AbstractJRDataSource<AbstractJRDataSource.JRDataSourceField<IPDataLogUtils.FlowDetail, Object>, IPDataLogUtils.FlowDetail>
	implements JRRewindableDataSource
{
    /**
     * The iterable is kept so that moveFirst can ask it for a new iterator on each rewind.
     */
    private final Iterable<FlowArray<IPDataLogUtils.FlowDetail>> iterable;
    private Iterator<FlowArray<IPDataLogUtils.FlowDetail>> iterator;
    private FlowArray<IPDataLogUtils.FlowDetail> detail;
    /**
     * -1 means no row of the current chunk has been read yet; nextRow increments before reading,
     * so the first row is index 0.
     */
    private int position = -1;
    
    private final FlowAnalyzer analyzer = new FlowAnalyzer();

    public DetailJRDataSource(Iterable<IPHourlyDataLog> dataLogs, RowSelector selector)
    {
        this.iterable = IPDataLogUtils.newFlowDetailIterable(dataLogs, selector, 10000);
        // Positions on the first chunk at once, so a report can call next() without rewinding
        // first.
        moveFirst();

    }
    
    public void moveFirst()
    {
        iterator = iterable.iterator();
        // The analyzer must be cleared here because every row is fed to it again on the next pass.
        analyzer.clear();
        // With no chunks at all, detail stays null and next() finds no row.
        if(iterator.hasNext())
        {
            detail = iterator.next();
        }
    }
    
    public boolean next() throws JRException
    {
        return nextRow();
    }

    /**
     * Moves to the next row; a subclass's next() sees each row once, however many chunks are passed.
     */
    private boolean nextRow() throws JRException
    {
        // Example with chunks of 2 and 1 rows: calls one and two return indexes 0 and 1. Call
        // three finds 2 past the end, resets to -1, loads the second chunk and recurses to index
        // 0. Call four finds 1 past the end, has no chunk left and returns false.
        position++;
        if(detail != null && position < detail.size)
        {
            current = detail.array[position];
            // Direction 1 records input keyed by source address and any other direction records
            // output keyed by destination address, matching how BasicFlowDetailMaker counts
            // traffic.
            if( current.direction == 1 )
            {
                analyzer.input( current.srcAddress, (Data)current );
            }
            else
            {
                analyzer.output( current.dstAddress, (Data)current );
            }
            return true;
        }
        else
        {
            position = -1;
            if(iterator.hasNext())
            {
                detail = iterator.next();
                // The recursive call also passes over a chunk of size 0, moving on until a chunk
                // yields a row or the chunks run out.
                return nextRow();
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Each supported field name gets an accessor that reads the matching FlowDetail member, and
     * the report looks up values through it by name.
     */
    protected JRDataSourceField<IPDataLogUtils.FlowDetail, Object> newField(JRField jrField)
    {
        String name = jrField.getName();
        if("direction".equals(name))
        {
            return new AbstractJRDataSource.JRDataSourceField<IPDataLogUtils.FlowDetail, Object>()
            {
                public Integer getValue(IPDataLogUtils.FlowDetail val) throws JRException
                {
                    return val.direction;
                }
            };
        }
        else if("srcAddress".equals(name))
        {
            return new AbstractJRDataSource.JRDataSourceField<IPDataLogUtils.FlowDetail, Object>()
            {
                public IpAddress getValue(IPDataLogUtils.FlowDetail val) throws JRException
                {
                    return val.srcAddress;
                }
            };
        }
        else if("dstAddress".equals(name))
        {
            return new AbstractJRDataSource.JRDataSourceField<IPDataLogUtils.FlowDetail, Object>()
            {
                public IpAddress getValue(IPDataLogUtils.FlowDetail val) throws JRException
                {
                    return val.dstAddress;
                }
            };
        }
        else if("srcPort".equals(name))
        {
            return new AbstractJRDataSource.JRDataSourceField<IPDataLogUtils.FlowDetail, Object>()
            {
                public Integer getValue(IPDataLogUtils.FlowDetail val) throws JRException
                {
                    return val.srcPort;
                }
            };
        }
        else if("dstPort".equals(name))
        {
            return new AbstractJRDataSource.JRDataSourceField<IPDataLogUtils.FlowDetail, Object>()
            {
                public Integer getValue(IPDataLogUtils.FlowDetail val) throws JRException
                {
                    return val.dstPort;
                }
            };
        }
        else if("inputInterface".equals(name))
        {
            return new AbstractJRDataSource.JRDataSourceField<IPDataLogUtils.FlowDetail, Object>()
            {
                public Integer getValue(IPDataLogUtils.FlowDetail val) throws JRException
                {
                    return val.inputInterface;
                }
            };
        }
        else if("outputInterface".equals(name))
        {
            return new AbstractJRDataSource.JRDataSourceField<IPDataLogUtils.FlowDetail, Object>()
            {
                public Integer getValue(IPDataLogUtils.FlowDetail val) throws JRException
                {
                    return val.outputInterface;
                }
            };
        }
        else if("octets".equals(name))
        {
            return new AbstractJRDataSource.JRDataSourceField<IPDataLogUtils.FlowDetail, Object>()
            {
                public Long getValue(IPDataLogUtils.FlowDetail val) throws JRException
                {
                    return val.octets;
                }
            };
        }
        else if("milliseconds".equals(name))
        {
            return new AbstractJRDataSource.JRDataSourceField<IPDataLogUtils.FlowDetail, Object>()
            {
                public Long getValue(IPDataLogUtils.FlowDetail val) throws JRException
                {
                    return val.milliseconds;
                }
            };
        }
        else if("packets".equals(name))
        {
            return new AbstractJRDataSource.JRDataSourceField<IPDataLogUtils.FlowDetail, Object>()
            {
                public Long getValue(IPDataLogUtils.FlowDetail val) throws JRException
                {
                    return val.packets;
                }
            };
        }
        else if("diffServ".equals(name))
        {
            return new AbstractJRDataSource.JRDataSourceField<IPDataLogUtils.FlowDetail, Object>()
            {
                public Integer getValue(IPDataLogUtils.FlowDetail val) throws JRException
                {
                    return val.diffServ;
                }
            };
        }
        else
        {
            // Any other field name gets an accessor that always returns null, so an unknown report
            // field yields empty values rather than an error.
            return new AbstractJRDataSource.JRDataSourceField<IPDataLogUtils.FlowDetail, Object>()
            {
                @Override
				public Object getValue(IPDataLogUtils.FlowDetail val) throws JRException
                {
                    return null;
                }
            };
        }
    }

	/**
	 * Call this after the report has read all rows; before that the analysis reflects only the
	 * rows passed so far.
	 */
	public JRRewindableDataSource analyzed()
	{
		return analyzer.getDataSource();
	}

}
