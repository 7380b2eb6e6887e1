/*
 * Request actions that manage the ports assigned to the current contract (cid) on gates. They list
 * and read assignments, assign ports by count or by an explicit list, delete them, and list gates
 * and a per-gate port monitor. Each action builds its managers on the inherited con and mid and
 * reads gateId from the request. Manager results are copied into DataMap objects with the
 * manager's keys.
 */
package ru.seltevo.bgbilling.modules.ipn.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.kernel.base.server.action.Action;
import ru.seltevo.bgbilling.modules.ipn.server.bean.GatePortManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.DataMap;

public class ActionGatePort
    extends Action
{
    /**
     * Copies each row map from GatePortManager into a DataMap, keeping the manager's order.
     */
    public List<DataMap> getGatePortMaps()
        throws Exception
    {
        GatePortManager man = new GatePortManager( con, mid );
        List<DataMap> result = new ArrayList<DataMap>();
        List<Map> list = man.getGatePortMaps( cid );
        DataMap dataMap;
        for( Map map : list )
        {
            dataMap = new DataMap();
            dataMap.putAll( map );
            result.add( dataMap );
        }
        return result;
    }

    /**
     * Returns null when the manager finds no assignment for this contract on the gate.
     */
    public DataMap getGatePortMap()
        throws Exception
    {
        DataMap result = null;
        int gateId = req.getInt( "gateId", 0 );
        GatePortManager man = new GatePortManager( con, mid );
        Map m = man.getGatePortMap( cid, gateId );
        if( m != null )
        {
            result = new DataMap();
            result.putAll( m );
        }
        return result;
    }

    /**
     * Assigns ports after checks that stop at the first failure with a BGMessageException. A gate
     * must be chosen, port.range must parse, the ports must be found or entered correctly, and
     * none may already exist on the gate. Only then is updateGatePorts called.
     */
    public void updateGatePort()
        throws BGMessageException, BGException
    {
        int gateId = req.getInt( "gateId", -1 );
        int count = req.getInt( "count", -1 );
        if( gateId <= 0 )
        {
            throw new BGMessageException( "Вы должны выбрать шлюз!" );
        }

        Gate gate = new GateManager( con, mid ).getGateByID( gateId );

        Preferences gateSetup = new DefaultSetup( gate.getConfig(), "\r\n" );
        // Ranges come from the gate's port.range option, or 1-24 when it is absent. Each parsed
        // entry is a [min, max] pair that portInRange reads.
        String range = gateSetup.get( "port.range", "1-24" );
        List<List<Integer>> rangeList = ServerUtils.getRanges( gateId, range );
        if( rangeList.size() == 0 )
        {
            throw new BGMessageException( "В конфигурации шлюза неверно указан дипазон портов(опция port.range)" );
        }

        GatePortManager man = new GatePortManager( con, mid );
        List<Integer> ports = new ArrayList<Integer>();

        // A positive count lets the manager pick that many free ports within the ranges. Otherwise
        // the comma-separated ports parameter is used.
        if( count > 0 )
        {
            ports = man.findFreePorts( cid, gateId, count, rangeList );
            if( ports.size() == 0 )
            {
                throw new BGMessageException( "В ресурсе нет свободных портов " );
            }
        }
        else
        {
            String portsStr = req.get( "ports", "" );
            Set<Integer> portSet = new HashSet<Integer>();
            if( !Utils.isEmptyString( portsStr ) )
            {
                String[] parts = portsStr.split( "," );
                for( String part : parts )
                {
                    // A part that is not an integer makes Integer.valueOf throw
                    // NumberFormatException rather than a message.
                    int port = Integer.valueOf( part );
                    // Duplicates are rejected before the range check, so in "5,5" the second 5
                    // fails as a repeat. With the default range, "30" fails as out of range.
                    if( portSet.contains( port ) )
                    {
                        throw new BGMessageException( "Вы не можете вводить один и тот же порт несколько раз" );
                    }
                    ports.add( port );
                    portSet.add( port );
                    if( !portInRange( port, rangeList ) )
                    {
                        throw new BGMessageException( "Введенные порты не попадают в диапазон:" + range );
                    }
                }
            }
            // An empty or missing ports string leaves the list empty and ends here.
            if( ports.size() == 0 )
            {
                throw new BGMessageException( "Вы должны ввести хотя бы один порт . Строка неверна :" + portsStr );
            }
        }

        // Both paths, including ports found automatically, go through portsExists before anything
        // is written.
        if( man.portsExists( cid, gateId, ports ) )
        {
            throw new BGMessageException( "Введенные порты уже заняты на данном шлюзе " );
        }

        man.updateGatePorts( cid, gateId, ports );
    }

    /**
     * Checks each [min, max] pair inclusively and stops at the first match; with no pairs it
     * returns false. For example, port 24 is inside 1-24 and port 25 is not.
     */
    private boolean portInRange( int port, List<List<Integer>> rangeList )
    {
        boolean result = false;
        for( List<Integer> list : rangeList )
        {
            int min = list.get( 0 );
            int max = list.get( 1 );
            if( port >= min && port <= max )
            {
                result = true;
                break;
            }
        }
        return result;
    }

    public List<DataMap> getAvailableGates()
    {
        GatePortManager man = new GatePortManager( con, mid );
        List<Gate> list = man.getAvailableGates( cid );
        List<DataMap> result = new ArrayList<DataMap>();
        for( Gate gate : list )
        {
            DataMap map = new DataMap();
            // Each gate becomes a map with keys gid and gateName, the same keys getGate uses.
            map.put( "gid", gate.getId() );
            map.put( "gateName", gate.getTitle() );
            result.add( map );
        }
        return result;
    }

    public DataMap getGate()
    {
        int gateId = req.getInt( "gateId", 0 );
        GateManager man = new GateManager( con, mid );
        Gate gate = man.getGateByID( gateId );
        DataMap map = new DataMap();
        map.put( "gid", gate.getId() );
        map.put( "gateName", gate.getTitle() );
        return map;
    }

    public void deleteGatePort()
    {
        // gateId defaults to 0 when absent and is passed straight to deleteGatePorts.
        int gateId = req.getInt( "gateId", 0 );
        GatePortManager man = new GatePortManager( con, mid );
        man.deleteGatePorts( cid, gateId );
    }

    public List<DataMap> getPortMonitor()
        throws Exception
    {
        GatePortManager man = new GatePortManager( con, mid );
        // The monitor is keyed by gate only, not by the current contract.
        int gateId = req.getInt( "gateId", 0 );

        List<DataMap> result = new ArrayList<DataMap>();
        List<Map> list = man.getPortMonitorMap( gateId );
        DataMap dataMap;
        for( Map map : list )
        {
            dataMap = new DataMap();
            dataMap.putAll( map );
            result.add( dataMap );
        }
        return result;
    }
}
