/*
 * Reads and writes gate type records in a per-module table over a JDBC connection that the caller
 * supplies and keeps open. The table name comes from the module id given to the constructor. Both
 * readers run the same title-ordered select and turn each row into a GateType through one shared
 * row mapper. updateType chooses between insert and update by the id, while deleteType and getType
 * address one row by id. Every method catches any exception, prints its stack trace and goes on,
 * so callers see an empty or partial collection, null, or no change rather than an error.
 */
package seltevo.billing.server.ipn.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class GateTypeManager
{
    /**
     * Shared by all methods and never closed here; the caller owns its lifetime.
     */
    private Connection con;
    private String tableName;
    
    public GateTypeManager(Connection con, int mid)
    {
        this.con = con;
        
        // Example: mid 3 gives the table ipn_gate_type_3, so each module keeps its own gate types.
        this.tableName = new StringBuilder("ipn_gate_type_").append(mid).toString();
    }
    
    public Map<Integer, GateType> getTypeMap()
    {
        // Keyed by id; putting rows into a HashMap drops the title order of the query, and a
        // repeated id would keep only the last row read.
        Map<Integer, GateType> result = new HashMap<Integer, GateType>();
        
        try
        {
            String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" ORDER BY title").toString();
            
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            
            while (rs.next())
            {
                GateType type = getTypeFromRS(rs);
                result.put(type.getId(), type);
            }
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    public List<GateType> getTypeList()
    {
        // Unlike getTypeMap, the list keeps the order by title from the query.
        List<GateType> result = new ArrayList<GateType>();
        
        try
        {
            String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" ORDER BY title").toString();
            
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            
            while (rs.next())
            {
                result.add(getTypeFromRS(rs));
            }
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    public void updateType(GateType type)
    {
        try
        {
            String query = null;
            PreparedStatement ps = null;
            
            // An id of zero or less marks a record not yet stored, so it is inserted; any positive
            // id updates the existing row.
            if (type.getId() <= 0)
            {
                query = new StringBuilder("INSERT INTO ")
                .append(tableName)
                .append(" ( title, comment, config, rule, script) VALUES (?, ?, ?, ?, ?)")
                .toString();
                
                // RETURN_GENERATED_KEYS is requested so the new id can be read back from this
                // statement after the insert.
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            }
            else
            {
                query = new StringBuilder("UPDATE ")
                .append(tableName)
                .append(" SET title=?, comment=?, config=?, rule=?, script=? WHERE id=?")
                .toString();
                
                ps = con.prepareStatement(query);
                
                // The id goes to the sixth placeholder, the WHERE clause; the five value
                // placeholders are filled below for both branches in the same column order.
                ps.setInt(6, type.getId());
            }
            
            ps.setString(1, type.getTitle());
            ps.setString(2, type.getComment());
            
            ps.setString(3, type.getConfig());
            ps.setString(4, type.getRule());
            ps.setString(5, type.getScript());
            
            ps.executeUpdate();
            
            // The id is still zero or less only on insert, so the generated key is copied into the
            // passed object; for example, a type with id 0 comes back holding the id the database
            // assigned.
            if (type.getId() <= 0) 
                type.setId(ServerUtils.lastInsertId(ps));
            
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void deleteType(int id)
    {
        try
        {
            String query = new StringBuilder("DELETE FROM ")
                            .append(tableName).append(" WHERE id=?").toString();
            
            PreparedStatement ps = con.prepareStatement(query);
            
            // Deleting an id with no row changes nothing and raises no error.
            ps.setInt(1, id);
            ps.executeUpdate();
            
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public GateType getType(int id)
    {    
        GateType result = null;
        
        try
        {
            String query = new StringBuilder("SELECT * FROM ")
                            .append(tableName).append(" WHERE id=?").toString();
            
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            
            ResultSet rs = ps.executeQuery();
            
            // Returns null if no row has this id, or if the query fails.
            if (rs.next())
                result = getTypeFromRS(rs);
            
            ps.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
        
    /**
     * Maps the row the result set is currently on, so the caller must already have moved onto it
     * with next(); columns are read by name, not position.
     */
    private GateType getTypeFromRS(ResultSet rs) throws SQLException 
    {
        GateType result = new GateType();
        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        result.setComment(rs.getString("comment"));
        result.setConfig(rs.getString("config"));
        result.setRule(rs.getString("rule"));
        result.setScript(rs.getString("script"));
        
        return result;
    }
}
