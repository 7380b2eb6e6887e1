/*
 * Manages zones stored in the per-module table ipn_zone_<mid>, together with three fixed zones
 * with ids -1, -2 and -3 that exist only in code. getZoneList and getZoneMap combine the fixed
 * zones with the stored ones, and getZone reads only the table. updateZone inserts a zone whose id
 * is zero or negative and writes the new key back into it; any other zone is updated by id. Each
 * method catches and prints its own errors, and reads then return what they had collected before
 * the failure.
 */
package seltevo.billing.server.ipn.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class ZoneManager {
    private Connection con;
    private String tableName;

    public ZoneManager(Connection con, int mid) {
        this.con = con;
        this.tableName = new StringBuilder("ipn_zone_").append(mid).toString();
    }

    public List<Zone> getZoneList() {
        List<Zone> result = new ArrayList<>();
        // The fixed zones come first, ahead of the stored zones sorted by title, and they stay in
        // the list even if the query fails.
        result.addAll(getPredefineZones());
        try {
            String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" ORDER BY title").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(getZoneFromRs(rs));
            }
            ps.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public Zone getZone(int id) {
        Zone result = null;
        try {
            // Only the table is searched, so the fixed ids -1 to -3 return null unless such rows
            // are stored. If several rows matched, the last one read would win.
            String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE id=").append(id).toString();
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result = getZoneFromRs(rs);
            }
            ps.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public Map<Integer, Zone> getZoneMap() {
        Map<Integer, Zone> result = new HashMap<>();
        // Stored rows are added after the fixed zones, so a stored row with the same id replaces
        // the fixed entry in the map.
        for(Zone zone: getPredefineZones()) {
            result.put(zone.getId(), zone);
        }
        try {
            String query = new StringBuilder("SELECT * FROM ").append(tableName).toString();
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Zone zone = getZoneFromRs(rs);
                result.put(zone.getId(), zone);
            }
            ps.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void updateZone(Zone zone) {
        try {
            String query = null;
            PreparedStatement ps = null;
            // Any id of zero or below, the fixed ids -1 to -3 included, takes the insert path.
            if (zone.getId() <= 0) {
                query = new StringBuilder("INSERT INTO ").append(tableName).append(" (title) VALUES (?)").toString();
                // The statement asks for generated keys so that the new zone's key can be read
                // from this statement once the insert has run.
                ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
            }
            else {
                query = new StringBuilder("UPDATE ").append(tableName).append(" SET title=? WHERE id=?").toString();
                ps = con.prepareStatement(query);
                ps.setInt(2, zone.getId());
            }
            // The title is the first parameter in both statements. Only the UPDATE has a second
            // one, the id.
            ps.setString(1, zone.getTitle());
            ps.executeUpdate();
            if (zone.getId() <= 0) {
                zone.setId(ServerUtils.lastInsertId(ps));
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If no row has this id, nothing is deleted and no error is raised.
     */
    public void deleteZone(int id) {
        try {
            String query = new StringBuilder("DELETE FROM ").append(tableName).append(" WHERE id=?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * New Zone objects are built on every call, so no list or zone object is shared between
     * callers.
     */
    private List<Zone> getPredefineZones() {
        List<Zone> result = new ArrayList<>();
        result.add(new Zone(-1, "Нет зоны"));
        result.add(new Zone(-2, "Своя зона"));
        result.add(new Zone(-3, "Глобальная зона"));
        return result;
    }

    /**
     * Only the id and title columns are read.
     */
    private Zone getZoneFromRs(ResultSet rs) throws SQLException {
        Zone result = new Zone();
        result.setId(rs.getInt("id"));
        result.setTitle(rs.getString("title"));
        return result;
    }
}
