/*
 * Totals bytes per host in two maps, one fed by addFromHost and one by addToHost. For each map it
 * appends the number of distinct hosts and its three largest hosts to a message body.
 */
package seltevo.billing.server.netflow.ipn.detail;

import seltevo.billing.common.IPUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class TrafficAnalizeReport
{
    private Map<Long,Long> incomingBytes;
    private Map<Long,Long> outgoingBytes;

    public TrafficAnalizeReport()
    {
        this.incomingBytes = new HashMap<Long,Long>();
        this.outgoingBytes = new HashMap<Long,Long>();
    }

    public void addToHost(long host, long bytes)
    {
        // A host not yet seen starts at 0 before the bytes are added; addFromHost follows the same
        // pattern for the other map.
        Long currentValue = outgoingBytes.get( host );
        if ( currentValue == null )
            currentValue = 0L;
        currentValue += bytes;
        outgoingBytes.put( host, currentValue );
    }

    public void addFromHost(long host, long bytes)
    {
        Long currentValue = incomingBytes.get( host );
        if ( currentValue == null )
            currentValue = 0L;
        currentValue += bytes;
        incomingBytes.put( host, currentValue );
    }

    public void addAnalize(StringBuilder report)
    {
        // Destination hosts are listed before source hosts, each with its count of distinct hosts.
        report.append( "Пакеты отправлялись на ").append( outgoingBytes.keySet().size() ).append( " хостов" ).append( "\n" );
        addTopHost(  outgoingBytes, report);
        report.append( "Пакеты принимались с ").append( incomingBytes.keySet().size() ).append( " хостов" ).append( "\n" );
        addTopHost(  incomingBytes, report);
    }

    private void addTopHost( Map<Long, Long> map, StringBuilder report)
    {
          // Inverts the map to byte total to host, so the TreeMap orders by total and descending
          // iteration gives the largest first. For example, totals 500, 900, 100 and 300 print
          // 900, 500 and 300 as ip=>bytes lines.
          TreeMap<Long, Long> treeMap = new TreeMap<Long, Long>();
          for (Map.Entry<Long, Long> me : map.entrySet() )
            treeMap.put( me.getValue(), me.getKey() );

          int cnt = 0;

          NavigableMap<Long, Long> topMap = treeMap.descendingMap();

          Iterator<Map.Entry<Long, Long>> it = topMap.entrySet().iterator();

          Map.Entry<Long, Long> me = null;

          // cnt++ is only reached while entries remain, and it stops the loop after three lines.
          while ( it.hasNext() && cnt++ < 3 ) {
              me = it.next();
              report.append( IPUtils.convertLongIpToString( me.getValue() )  ).append( "=>" ).append( me.getKey() ).append("\n");
          }
    }

}
