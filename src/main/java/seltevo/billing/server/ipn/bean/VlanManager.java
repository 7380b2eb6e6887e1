/*
 * Records which VLAN id is given to which contract on which gate, in the per-module table
 * ipn_gate_vlan_<mid>, using the connection and mid held by CommonManager. Lookups return -1,
 * false or null when nothing matches or the query fails. getFreeVlan finds the lowest vid on a
 * gate that is free inside an ordered list of ranges. createVlan stores a chosen vid for a
 * contract, and removeVlan frees it again.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.server.CommonManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class VlanManager extends CommonManager {
    
    public VlanManager(int mid, Connection con) {
       super(con, mid);        
    }

    /**
     * Returns the vid of the first row for this gate and contract, or -1 if there is none or the
     * query fails.
     */
    public int getVlan(int gateId, int cid) {
        int result = -1;
        String sql = new StringBuilder(" SELECT vid ")
            .append(" FROM ipn_gate_vlan_").append(mid)
            .append(" WHERE gid = ? AND cid = ?").toString();
        try {
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(1, gateId);
            ps.setInt(2, cid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);            
            }            
            rs.close(); ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true if the gate has at least one VLAN row. It returns false both when there are
     * none and when the query fails.
     */
    public boolean getVlan(int gateId) {        
        String sql = new StringBuilder(" SELECT vid ")
                .append(" FROM ipn_gate_vlan_").append(mid)
                .append(" WHERE gid = ?").toString();
        try {
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(1, gateId);
            
            ResultSet rs = ps.executeQuery();
            boolean found = rs.next();
            rs.close(); ps.close();
            if(!found){
                return false;           
            }   
            
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }        
    }

    /**
     * Returns the first column of the row for this gate and vid, or -1 when the vid is not used on
     * the gate.
     */
    public int getUsedVlan(int gateId, int vlanId) {
        int result = -1;        
        String sql = new StringBuilder(" SELECT * FROM ipn_gate_vlan_").append(mid)
                .append(" WHERE gid = ? AND vid=?").toString();
        try {
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(1, gateId);
            ps.setInt(2, vlanId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);            
            }            
            rs.close(); ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }        
        return result;        
    }

    /**
     * Each inner list holds two values, gid then vid, one for each VLAN the contract has. An error
     * returns whatever was read before it.
     */
    public List<List<Integer>> getVlanList(int cid) {
        List<List<Integer>> result = new ArrayList<List<Integer>>();
        try {
            PreparedStatement ps = null;
            ps = con.prepareStatement(
                new StringBuilder("SELECT gid, vid ")
                    .append(" FROM ipn_gate_vlan_").append(mid)
                    .append(" WHERE cid = ?").toString());
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                List<Integer> rec = new ArrayList<Integer>();
                rec.add(rs.getInt(1));  
                rec.add(rs.getInt(2));
                result.add(rec);
            }
            rs.close(); ps.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return result;
    }

    /**
     * rangeList holds [start, end] pairs that should be ascending and not overlap, each with start
     * ≤ end. The method returns null when the list is empty or every vid in the ranges is taken.
     * For ranges [[10,12],[20,21]] with used vids 10, 11, 12 and 20, the search moves 10→11→12→13,
     * jumps to 20, moves on to 21, and the rows run out, so the result is 21. With used vids 10
     * and 12, it reaches 11 at vid 12 and returns 11.
     */
    public Integer getFreeVlan(int gateId, List<List<Integer>> rangeList) {
        Integer result = null;
                
        String sql = new StringBuilder(" SELECT vid ")
            .append(" FROM ipn_gate_vlan_").append(mid)
            .append(" WHERE gid = ?")
            .append(" AND vid >= ? ")
            .append(" ORDER BY vid ASC").toString();
        
        // An empty range list returns null before any query is run.
        if(rangeList.size() == 0) return result;
        int limit = rangeList.get(0).get(0);
        
        try {
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(1, gateId);
            // Only vids at or above the first range's start are fetched. If none come back, the
            // loop never runs and the result is that start.
            ps.setInt(2, limit);     
            ResultSet rs = ps.executeQuery();
            
            // walk the occupied vids in order, moving through the ranges, until a gap is found
            int value = limit;            
            int idx = 0;
            boolean f = false;
            while(rs.next()){
                int vid = rs.getInt(1);
                // Used vids below value (between ranges) are passed over; the first used vid that
                // differs from the expected one leaves a gap, and value is that free vid.
                if(vid < value){
                    continue;
                }
                if(vid != value){
                    break;
                }
                value++;
                List<Integer> list = rangeList.get(idx);               
                int r2 = list.get(1);
                if(value <= r2)
                   continue;
                    
                // The current range is full, so the search jumps to the start of the next one.
                idx++;
                if(idx >= rangeList.size()){
                   // All ranges are full, for example when vids 10 through 12 and 20 through 21
                   // are all used, so the result stays null.
                   f = true;
                   break;
                }
                   
                list = rangeList.get(idx);
                value = list.get(0);
            }
            
            rs.close(); ps.close();
            if(!f){
              result = value;
            }            
        } catch (Exception ex) {
            ex.printStackTrace();            
        }         
        
        return result;
    }

    /**
     * On success it returns what ServerUtils.lastInsertId gives for the connection after the
     * insert. On error it returns -1.
     */
    public int createVlan(int vid, int gateId, int cid) {       
        int result = -1;        
        String sql = new StringBuilder(" INSERT INTO  ipn_gate_vlan_").append(mid)
                .append(" (vid, gid, cid) ")
                .append(" VALUES(?, ?, ?)").toString();
        try {
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(1, vid);
            ps.setInt(2, gateId);
            ps.setInt(3, cid);
            
            ps.executeUpdate();
            ps.close();
                  
            return ServerUtils.lastInsertId(con);      
        } catch (Exception ex) {
           ex.printStackTrace(); 
        }        
        return result;
    }
    
    /**
     *
     * @param vid номер Vlan'а
     * @param gateId Id шлюза
     * @param cid Id договора
     */
    public void removeVlan(int vid, int gateId, int cid) {
        
        // All three values must match, so the same vid given to another contract on the same gate
        // is left alone.
        String sql = new StringBuilder(" DELETE FROM ipn_gate_vlan_").append(mid)
                .append(" WHERE vid = ? AND  gid = ? AND cid = ? ").toString();
        try {
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(1, vid);
            ps.setInt(2, gateId);
            ps.setInt(3, cid);
            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
           ex.printStackTrace(); 
        }
    }
}
