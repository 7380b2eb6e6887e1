/*
 * Stores and reads service-link plans in one per-module table, ipn_service_link_plan_<mid>, whose
 * name is fixed when the manager is built. Every read sends its rows through getPlanFromRs, which
 * turns the id, type and title columns into a ServiceLinkPlan. updatePlan inserts a plan whose id
 * is zero or negative and writes the new key back into it; any other plan is updated in place.
 * Each method catches and prints its own errors. A read then returns what it had collected before
 * the failure, and a write returns without reporting anything.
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

public class ServiceLinkPlanManager {
    private Connection con;
    private String tableName;

    public ServiceLinkPlanManager(Connection con, int mid) {
        this.con = con;
        // With mid 5 the name is "ipn_service_link_plan_5", and every query in this class goes to
        // that table.
        this.tableName = new StringBuilder("ipn_service_link_plan_").append(mid).toString();
    }

    /**
     * The rows come back sorted by title. If an error stops the read, the list holds only the rows
     * read before it.
     */
    public List<ServiceLinkPlan> getPlanList(int type) {
        List<ServiceLinkPlan> result = new ArrayList<>();
        try {
            StringBuilder query = new StringBuilder(400);
            query.append("SELECT * FROM ").append(tableName);
            // Any negative type leaves out the WHERE clause and returns every plan, while zero
            // still filters. For example, type 2 gives "SELECT * FROM ipn_service_link_plan_5
            // WHERE type=2 ORDER BY title".
            if (type >= 0) {
                query.append(" WHERE type=").append(type);
            }
            query.append(" ORDER BY title");

            PreparedStatement ps = con.prepareStatement(query.toString());
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ServiceLinkPlan plan = getPlanFromRs(rs);
                result.add(plan);
            }
            ps.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Plans are keyed by id, with no order. An error leaves the map holding only the rows read so
     * far.
     */
    public Map<Integer, ServiceLinkPlan> getPlanMap() {
        Map<Integer, ServiceLinkPlan> result = new HashMap<>();
        try {
            String query = new StringBuilder("SELECT * FROM ").append(tableName).toString();
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                ServiceLinkPlan plan = getPlanFromRs(rs);
                result.put(plan.getId(), plan);
            }
            ps.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void updatePlan(ServiceLinkPlan plan) {
        try {
            String query = null;
            PreparedStatement ps = null;
            if (plan.getId() <= 0) {
                query = new StringBuilder("INSERT INTO ").append(tableName).append(" (type, title) VALUES (?, ?)").toString();
                // The statement asks for generated keys so that the new row's key can be read from
                // this statement once the insert has run.
                ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
            }
            else {
                query = new StringBuilder("UPDATE ").append(tableName).append(" SET type=?, title=? WHERE id=?").toString();
                ps = con.prepareStatement(query);
                // Only the UPDATE has a third parameter. Both statements put type first and title
                // second, so the two calls below fill either one.
                ps.setInt(3, plan.getId());
            }
            ps.setInt(1, plan.getType());
            ps.setString(2, plan.getTitle());
            ps.executeUpdate();
            // The plan's id has not changed since the first check, so this repeats the
            // insert-or-update choice made above.
            if (plan.getId() <= 0) {
                plan.setId(ServerUtils.lastInsertId(ps));
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If no row has this id, nothing is deleted and no error is raised.
     */
    public void deletePlan(int id) {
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
     * Returns null when no row matches or the query fails.
     */
    public ServiceLinkPlan getPlanById(int id) {
        ServiceLinkPlan result = null;
        try {
            String query = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE id=?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if(rs.next()) {
                result = getPlanFromRs(rs);
            }
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Columns are read by name, so any query passed in must select id, type and title.
     */
    private ServiceLinkPlan getPlanFromRs(ResultSet rs) throws SQLException {
        ServiceLinkPlan plan = new ServiceLinkPlan();
        plan.setId(rs.getInt("id"));
        plan.setType(rs.getInt("type"));
        plan.setTitle(rs.getString("title"));
        return plan;
    }
}
