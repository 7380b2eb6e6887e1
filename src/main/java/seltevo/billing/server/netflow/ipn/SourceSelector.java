/*
 * Keeps a map from source IP address (as a long) to source entry, and a list of the same sources,
 * for this module's sources of the given types. It loads them at construction and, when run as a
 * thread, again whenever the day of the year changes. Callers look up the source of a packet
 * sender with getAddressSource, which marks the entry as used. With capture checking on, each pass
 * of about a minute counts passes for sources of types 3, 4, 30 and 31, and raises an alarm for
 * any source that had no lookups during its configured number of passes. Reloads replace both
 * collections whole through volatile fields.
 */
package seltevo.billing.server.netflow.ipn;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class SourceSelector
    extends Thread
{
    /**
     * Time of the last pass; a different day of the year on the next pass triggers a reload.
     */
    private Calendar lastTime;
    { lastTime = new GregorianCalendar(); }

    private Logger logger = Logger.getLogger( "collector" );
    private NetFlowSetup setup;

    /**
     * Replaced, never changed in place, after loading; volatile makes the new map visible to
     * lookup threads.
     */
    private volatile Map<Long, SourceEntry> addressSourceMap;
    private volatile List<Source> sourceList;
    private String sources;
    private final int[] types;
    private final String name;
    private volatile boolean captureCheck;

    /**
     * One loaded source plus usage state for the capture check: lookups set used, and the selector
     * thread counts passes in count. used starts true, so a new entry is not reported in its first
     * period.
     */
    public static class SourceEntry
    {
        public final Source source;
        volatile boolean used = true;
        int count;

        SourceEntry( Source source )
        {
            this.source = source;
        }
    }

    public SourceSelector( String name, NetFlowSetup setup, String sources, int... types )
    {
        // At least one source type is required.
        if( types.length == 0 )
            throw new IllegalArgumentException();
        this.name = name;
        this.setup = setup;
        this.types = types;
        this.sources = sources;

        // Loads before the constructor returns; if loading fails, both collections stay null.
        loadSources();
    }

    public void setCaptureCheck( boolean captureCheck )
    {
        this.captureCheck = captureCheck;
    }

    public Map<Long, SourceEntry> getAddressSourceMap()
    {
        return addressSourceMap;
    }

    /**
     * Marks the entry as used, which the capture check reads and then clears.
     */
    public Source getAddressSource( Long address )
    {
        SourceEntry entry = addressSourceMap.get( address );
        if( entry != null )
        {
            entry.used = true;
            return entry.source;
        }

        return null;
    }

    public List<Source> getSourceList()
    {
        return sourceList;
    }

    private void loadSources()
    {
        logger.info( "Reload source list [types: "
            + Utils.listToString( Arrays.asList( Source.Type.valuesOf( types ) ) )
            + "; sourceIds: " + sources + "]" );

        Connection con = setup.getDBConnectionFromPool();
        try
        {
            Map<Long, SourceEntry> resultMap = new HashMap<Long, SourceEntry>();
            List<Source> resultList = new ArrayList<Source>();

            SourceManager sm = new SourceManager( con );

            Calendar now = new GregorianCalendar();
            for( int type : types )
            {
                List<Source> sourceList = sm.getSourceList( setup.getModuleID(), type, now, sources );
                putAll( resultMap, resultList, sourceList );
            }
            // Both fields are assigned only after every type has loaded, so after a failed reload
            // the previous collections stay in place.
            this.addressSourceMap = resultMap;
            this.sourceList = resultList;
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }

    private void putAll( Map<Long, SourceEntry> resultMap, List<Source> resultList,
        List<Source> sourceList )
    {
        for( Source source : sourceList )
        {
            // A negative result counts as an invalid address, and the source is skipped with an
            // error. A later source with the same address replaces the earlier map entry, but both
            // stay in the list.
            long ip = IPUtils.convertStringIPtoLong( source.getHostOrDir(), 0 );
            if( ip >= 0 )
            {
                logger.info( "IP: " + source.getHostOrDir() + " => " + source.getId() );
                resultMap.put( ip, new SourceEntry( source ) );
                resultList.add( source );
            }
            else
            {
                logger.error( "Wrong ip:" + source.getHostOrDir() );
            }
        }
    }

    @Override
    public void run()
    {
        Calendar now = null;

        while( true )
        {
            now = new GregorianCalendar();

            // Only the day of the year is compared, and the first pass compares against the time
            // of construction.
            if( now.get( Calendar.DAY_OF_YEAR ) != lastTime.get( Calendar.DAY_OF_YEAR ) )
            {
                loadSources();
            }

            lastTime = now;

            if( captureCheck )
            {
                captureCheck();
            }

            try
            {
                sleep( 60000 );
            }
            catch( Exception ex )
            {
                ex.printStackTrace();
            }
        }
    }

    private void captureCheck()
    {
        Map<Long, SourceEntry> addressSourceMap = this.addressSourceMap;
        // A local copy of the volatile map, so a reload during the loop does not switch maps
        // mid-iteration; a reload creates new entries with fresh counts.
        for( SourceEntry e : addressSourceMap.values() )
        {
            switch( e.source.getType() )
            {
                case 3:
                case 4:
                case 30:
                case 31:
                    {
                        // The source's config text is parsed as newline-separated settings and
                        // combined with the module setup through inherit.
                        ParameterMap conf = new Preferences( Utils.maskNull( e.source.getConfig() ), "\n" );
                        conf = setup.inherit( conf );

                        // The period is given in passes, and 0 or less disables the check. With 5,
                        // for example, count runs 1 to 5; on the fifth pass it resets to 0, used
                        // is tested, and then cleared. An alarm therefore follows when there was
                        // no lookup during the last five passes.
                        int captureCheck = conf.getInt( "collector.capture.check", 0 );
                        if( captureCheck > 0 )
                        {
                            // проверка использования
                            if( ++e.count % captureCheck == 0 )
                            {
                                e.count = 0;
                                if( !e.used )
                                {
                                    String key = "collector.capture.check";
                                    long time = System.currentTimeMillis();
                                    // The same key is used for every source, with 300000 ms (five
                                    // minutes) passed as the interval.
                                    if( AlarmSender.needAlarmSend( key, time, 300000 ) )
                                    {
                                        String message = "По источнику " + e.source.getId() +
                                            " модуля IPN:" + setup.getModuleID() + ", " + name +
                                            " возможно отсутствует flow поток.";
                                        AlarmSender
                                            .sendAlarm(
                                                new AlarmErrorMessage(
                                                    key,
                                                    "IPNCollector: отсутствует поток flow для источника",
                                                    message ), time );
                                    }
                                }
                                // Clears the mark for the next period; only a lookup sets it
                                // again.
                                e.used = false;
                            }
                        }
                    }
            }
        }
    }
}
