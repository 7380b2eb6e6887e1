/*
 * Stores and queries which ports a contract occupies on a gate, in the table
 * ipn_gate_contract_port_<mid>, joined with ipn_gate_<mid> for gate details. The read methods
 * return ports grouped per gate for a contract, per row for a gate, or as a plain list, while
 * updateGatePorts replaces a contract's ports on a gate in one transaction by calling
 * deleteGatePorts and then inserting. findFreePorts uses getGatePorts to leave the contract's own
 * ports out of the busy set, then walks the given port ranges against the rows still seen as busy.
 * Every method shares the connection and mid inherited from CommonManager; apart from
 * findFreePorts, which wraps failures in BGException, they catch errors and only print them.
 */
package ru.seltevo.bgbilling.modules.ipn.server.bean;

import seltevo.billing.common.BGException;
import seltevo.billing.server.CommonManager;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class GatePortManager
    extends CommonManager
{
    /**
     * Per-module port table name, set once by the constructor and used in every query of this
     * class.
     */
    private String tableName = null;
    
    /**
     * The table name takes mid as its suffix, so an instance reads and writes only that module's
     * table; mid 3 gives ipn_gate_contract_port_3.
     */
    public GatePortManager( Connection con, int mid )
    {
        super( con, mid );
        this.tableName = "ipn_gate_contract_port_" + mid;
    }
    /**
     * получаем информаци об портах подключения
     * @param cid
     * @return
     */
    public List<Map> getGatePortMaps( int cid )
    {
        // Keyed by gate id so that all rows of one gate merge into a single map; the returned list
        // follows HashMap order, not gate or port order.
        Map<Integer, Map>resultMap = new HashMap<Integer, Map>();
        
        try
        {
            StringBuffer query = new StringBuffer();
            query.append( " SELECT * FROM " + tableName + " AS ports" );
            query.append( " LEFT JOIN ipn_gate_"+mid+" AS gate" );
            query.append( " ON gate.id = ports.gid" );
            query.append( " WHERE cid = " + cid );
            query.append( " ORDER by ports.port " );
            
            PreparedStatement ps = con.prepareStatement( query.toString() );
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                int gid = rs.getInt( "gid" );
                Map ports = resultMap.get( gid );
                if( ports == null )
                {
                    ports = new HashMap();
                    // Only the first row of a gate sets gateId and gateName; the name joins host,
                    // the port column and comment, and a null from the LEFT JOIN appears as the
                    // text null.
                    ports.put( "gateId", rs.getInt( "gid" ) );
                    ports.put( "gateName", rs.getString( "host" ) + " : " + rs.getString( "port") + " [ " + rs.getString( "comment" ) + " ]");
                    resultMap.put( gid, ports );
                }
                
                int port = rs.getInt( "port");
                // Ports accumulate as a comma-separated string in query order, e.g. rows with
                // ports 3 then 7 for gate 5 leave "3,7" under "ports".
                String pt = (String) ports.get( "ports" );
                if( !Utils.isEmptyString( pt ) )
                {
                    pt += ",";
                }
                else
                {
                    pt = "";
                }
                pt += port;
                ports.put( "ports", pt );
            }
            ps.close();
        }
        catch(Exception ex)
        {
            // On failure the error is only printed and the gates collected so far are still
            // returned.
            ex.printStackTrace();
        }
        List<Map> result = new ArrayList<Map>();
        for( Map e : resultMap.values() )
        {
            result.add( e );
        }
        
        return result;
    }
    
    /**
     * Lists every port row of gate gid in port order, one map per row with cid, port and the
     * contract title; title is null when no contract row matches the LEFT JOIN, and on failure the
     * rows read so far are returned.
     */
    public List<Map> getPortMonitorMap( int gid )
    {
        List<Map> result = new ArrayList<Map>();
        
        try
        {
            StringBuffer query = new StringBuffer();
            query.append( " SELECT ports.port, ports.cid, contract.title FROM " + tableName + " AS ports" );
            query.append( " LEFT JOIN contract ON contract.id=ports.cid" );
            query.append( " WHERE ports.gid =" + gid );
            query.append( " ORDER by ports.port " );
            
            PreparedStatement ps = con.prepareStatement( query.toString() );
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                Map map = new HashMap();
                map.put( "cid", rs.getInt( "cid" ) );
                map.put( "title", rs.getString( "title" ) );
                map.put( "port", rs.getInt( "port" ) );
                result.add( map );
            }
            ps.close();
            return result;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return result;
    }
    /**
     * получение информации о порта для указыго подключения
     * @param cid
     * @param gid
     * @return
     * @throws Exception
     */
    public Map getGatePortMap( int cid, int gid ) throws Exception
    {
        // Each row overwrites gateId and gateName with the same gate's values; gateName here is
        // the bare host, unlike getGatePortMaps, and with no rows the map holds only an empty
        // "ports" list.
        Map result = new HashMap();
        try
        {
            StringBuffer query = new StringBuffer();
            query.append( " SELECT * FROM " + tableName + " AS ports" );
            query.append( " LEFT JOIN ipn_gate_"+mid+" AS gate" );
            query.append( " ON gate.id = ports.gid" );
            query.append( " WHERE cid = " + cid );
            query.append( " AND gid = " + gid );
            query.append( " ORDER by ports.port " );
            PreparedStatement ps = con.prepareStatement( query.toString() );
            ResultSet rs = ps.executeQuery();
            List<Integer> portList = new ArrayList<Integer>();
            while(rs.next())
            {
                result.put( "gateId", rs.getInt( "gid" ) );
                result.put( "gateName", rs.getString( "host" ) );
                int port = rs.getInt( "port");
                portList.add( port );
            }
            // Ports are stored as a List<Integer> in port order; if the query fails before this
            // point the returned map has no "ports" key.
            result.put( "ports", portList );
            ps.close();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return result;
        }
        return result;
    }
    /**
     * Обновление портов.<br>
     *     выполняется удаление всех старых подключение и добавление новых
     * @param cid
     * @param gid
     * @param ports
     * @return
     */
    public boolean updateGatePorts(int cid, int gid, List<Integer> ports)
    {
        try
        {
            // Autocommit is off so the delete and all inserts commit or roll back together; the
            // finally block turns it back on whatever happens.
            ServerUtils.setAutoCommit( con, false );
            
            // удлаяем старые
            deleteGatePorts( cid, gid );
            // добавляем новые
            StringBuffer query = new StringBuffer();
            // The old rows are removed before these inserts run; deleteGatePorts only prints its
            // own errors, so a failed delete does not stop them.
            query.append( "INSERT INTO " + tableName );
            query.append( " (cid, gid, port) VALUES(?, ?,? ) ");
            
            PreparedStatement ps = con.prepareStatement( query.toString() );
            // cid and gid are bound once and stay set while only the port parameter changes per
            // insert; an empty list leaves the contract with no ports on this gate.
            ps.setInt( 1, cid );
            ps.setInt( 2, gid );
            for(Integer port : ports)
            {
                ps.setInt( 3, port );
                ps.executeUpdate();
            }
            ps.close();
            
            con.commit();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            try
            {
                // Rollback undoes the delete together with any inserts already executed, and the
                // method then returns false.
                con.rollback();
            }
            catch( SQLException e )
            {
                e.printStackTrace();
            }
        }
        finally
        {
            ServerUtils.setAutoCommit( con, true );
        }
        return false;
    }
    /**
     * Удаление всех подключённых портов
     * @param cid
     * @param gid
     * @return
     */
    public boolean deleteGatePorts(int cid, int gid)
    {
        try
        {
            StringBuffer query = new StringBuffer();
            query.append( "DELETE FROM " + tableName );
            query.append( " WHERE cid = " + cid );
            query.append( " AND gid = " + gid );
            PreparedStatement ps = con.prepareStatement( query.toString() );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        // true is returned even when the delete failed, since errors above are only printed.
        return true;
    }
    /**
     * Поиск свободных портов
     * @param cid
     * @param gid
     * @param count
     * @param rangeList
     * @return
     * @throws BGException 
     */
    public List<Integer> findFreePorts( int cid, int gid, int count, List<List<Integer>> rangeList ) throws BGException
    {
        List<Integer> result = new ArrayList<Integer>();
        
        // With no ranges there is nothing to search, so an empty list returns before any query.
        if( rangeList.size() == 0 )
        {
            return result;
        }
        // Ranges are read as [start, end] pairs in ascending order: min is the first start and max
        // the last end.
        int min = rangeList.get( 0 ).get( 0 );
        int max = rangeList.get( rangeList.size() - 1 ).get( 1 );
        
        // The contract's current ports on this gate are gathered so the query below treats them as
        // free, letting the search hand them out again.
        List<Integer> existPorts = getGatePorts( cid, gid );
        String portsStr = "";
        if( existPorts.size() > 0 )
        {
            for( Integer port : existPorts )
            {
                if( !Utils.isEmptyString( portsStr ) )
                {
                    portsStr += ",";
                    
                }
                portsStr += port;
            }
        }
        
        try
        {
            StringBuffer query = new StringBuffer();
            query.append( " SELECT * FROM " + tableName + " AS ports" );
            query.append( " LEFT JOIN ipn_gate_" + mid +" AS gate" );
            query.append( " ON gate.id = ports.gid" );
            query.append( " WHERE gid = " + gid );
            if( existPorts.size() > 0 )
            {
                // Rows with these port numbers are skipped for every contract, not only this one,
                // so the remaining rows are the ports the search treats as busy.
                query.append( " AND ports.port NOT IN ( " +portsStr+")");
            }
            query.append( " ORDER BY ports.port");
            
            // value is the candidate port; it starts at min and only moves forward, just as the
            // result set is read forward in port order.
            int value = min;
            PreparedStatement ps = con.prepareStatement( query.toString() );
            ResultSet rs = ps.executeQuery();
            int idx = 0;
            boolean f = false;
            int port = -1;
            // Example: ranges [[10,12],[20,21]], busy ports 10 and 11, count 3: 10 and 11 match
            // rows and are passed, 12 is below the next row (none, so MAX_VALUE) and is added; the
            // next pass steps to 13, beyond 12, so the search jumps to 20 and then 21, giving
            // [12,20,21]. With count 4 the fourth step passes 21 with no range left and the whole
            // result is empty.
            for( int i = 0; i < count; i++ )
            {
                // The port added last is passed first; a row read is kept until value reaches
                // it.
                boolean taken = i > 0;
                while( true )
                {
                    if( !taken )
                    {
                        if( port < value )
                        {
                            // Past the last occupied row every port is free.
                            port = rs.next() ? rs.getInt( "port" ) : Integer.MAX_VALUE;
                            continue;
                        }
                        // A row above value means value is free; breaking here keeps that row for
                        // later candidates.
                        if(port != value)
                            break;
                    }
                    // Reached when value is busy or was just added: step to the next port, moving
                    // to the next range's start once the current end is passed.
                    taken = false;
                    value++;
                    List<Integer> list = rangeList.get( idx );
                    int r2 = list.get( 1 );
                    
                    // f marks that every range is exhausted, so the ports don't fit.
                    if(value > r2)
                    {
                        idx = idx + 1;
                        if(idx >= rangeList.size())
                        {
                            f = true;
                            break;
                            
                        }
                        list = rangeList.get( idx );
                        value = list.get( 0 );
                    }
                }
                // Running out of ranges discards the ports already found, so the caller gets an
                // empty list rather than a partial one.
                if( f )
                {
                    return new ArrayList<Integer>();
                }
                if(value <= max)
                {
                    result.add( value );
                }
            }
            ps.close();
            
        }
        catch(Exception ex)
        {
            // Failures are wrapped in BGException instead of being printed.
            throw new BGException(ex);
        }
        return result;
    }
    /**
     * Получение списка доступных подключений
     * @param cid
     * @return
     */
    public List<Gate> getAvailableGates(int cid)
    {
        List<Gate> result = new ArrayList<Gate>();
        
        try
        {
            StringBuffer query = new StringBuffer();
            // Selects gates linked to the contract through ipn_user_gate_<mid> (column fwid) that
            // have no port rows for that contract yet, so a gate drops out once any port is
            // assigned on it.
            query.append( " SELECT gate.* FROM ipn_gate_" + this.mid +" AS gate" );
            query.append( " WHERE gate.id IN " );
            query.append( " ( SELECT fwid FROM ipn_user_gate_" + this.mid + " AS user_gate" );
            query.append( " WHERE user_gate.cid =  " +cid + " )");
            query.append( " AND  gate.id  NOT IN " );
            query.append( " (SELECT gid FROM " + tableName + " AS ports" );
            query.append( " WHERE ports.cid = " + cid+" )" );
            
            PreparedStatement ps = con.prepareStatement( query.toString() );
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                Gate gate = new Gate();
                GateManager.loadFromResultSet(rs, gate, false);
                result.add( gate );
            }
            ps.close();
            return result;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }
    /**
     * Tells whether any of the given ports on gate gid is held by a contract other than cid; the
     * contract's own rows never count. An empty list gives false without a query, and a SQL error
     * also gives false.
     */
    public boolean portsExists(int cid, int gid, List<Integer> ports)
    {
        boolean result = false;
        if(ports.size() == 0)
        {
            return result;
        }
        try
        {
            // Ports form a comma-separated list for the IN clause, e.g. [5,6] becomes "5,6".
            String portString = "";
            for(Integer port : ports)
            {
                if( !Utils.isEmptyString( portString ) )
                {
                    portString += ",";
                }
                
                portString += port;
            }
            
            StringBuffer query = new StringBuffer();
            query.append( "SELECT COUNT(*) FROM " + tableName );
            query.append( " WHERE gid = " + gid );
            query.append( " AND cid  != " +cid );
            query.append( " AND port IN ( " + portString +")");
            PreparedStatement ps = con.prepareStatement( query.toString() );
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                result = rs.getInt( 1 ) > 0;
            }
            ps.close();
            return result;
        }
        catch( SQLException e )
        {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Porta подключения пользователя
     * @param cid
     * @param gid
     * @return
     */
    public List<Integer> getGatePorts(int cid, int gid)
    {
        // Returns this contract's ports on the gate in the database's row order, as the query has
        // no ORDER BY; on a SQL error the ports read so far are returned.
        List<Integer> result = new ArrayList<Integer>();
        
        try
        {
            StringBuffer query = new StringBuffer();
            query.append( "SELECT * FROM " + tableName );
            query.append( " WHERE gid = " + gid );
            query.append( " AND cid  = " +cid );
            PreparedStatement ps = con.prepareStatement( query.toString() );
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                result.add(rs.getInt( "port" ));
            }
            ps.close();
            return result;
        }
        catch( SQLException e )
        {
            e.printStackTrace();
        }
        return result;
        
    }
}
