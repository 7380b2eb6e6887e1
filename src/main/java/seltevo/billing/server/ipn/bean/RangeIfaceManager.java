/*
 * Stores which source/interface pairs belong to an address range in the ipn_user_source_<mid>
 * table, keyed by the range id in column aid. getAdressRangeIfaces reads the pairs of one range,
 * and updateAddressRangeIfaces replaces them all. deleteWrongRangeIfaces removes pairs whose range
 * has no row in ipn_user_range_<mid>. The caller owns the connection, and errors are printed, not
 * thrown.
 */
package seltevo.billing.server.ipn.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RangeIfaceManager
{
    private Connection con;
    private int mid = -1;

    public RangeIfaceManager(Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;
    }

    /**
     * Returns an empty set when the range has no rows or the query fails.
     */
    public Set<RangeIface> getAdressRangeIfaces(int aid)
    {
        Set<RangeIface> result = new HashSet<RangeIface>();

        try
        {
            String query = "SELECT * FROM ipn_user_source_" + mid + " WHERE aid=?";
            PreparedStatement getAdressRangeIfacesPS = con.prepareStatement(query);
            getAdressRangeIfacesPS.setInt(1, aid);
            ResultSet rs = getAdressRangeIfacesPS.executeQuery();
            while (rs.next())
            {
                // makeHash is not called on these objects, so each reports hash 0 and the set
                // depends on equals alone.
                result.add(getRangeIfaceFromRs(rs));
            }
            getAdressRangeIfacesPS.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces all rows of range aid with one row per element's source and iface ids; each
     * element's own range id is ignored in favour of aid.
     */
    public void updateAddressRangeIfaces(int aid, Collection<RangeIface> ifaceList)
    {
        boolean autoCommit = false;
        try
        {
            autoCommit = con.getAutoCommit();
            // The delete and the inserts run in one transaction. Commit, rollback and the
            // restoring of auto-commit happen only if auto-commit was on at entry; otherwise the
            // changes stay in the caller's open transaction.
            con.setAutoCommit(false);
            String query = "DELETE FROM ipn_user_source_" + mid + " WHERE aid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, aid);
            ps.executeUpdate();
            ps.close();

            query = "INSERT INTO ipn_user_source_" + mid + " ( aid, source_id, iface ) values ( ?, ?, ? )";
            ps = con.prepareStatement(query);
            // aid is bound once, because JDBC keeps set parameters across executions, so only
            // source and iface change per row.
            ps.setInt(1, aid);
            for (RangeIface iface : ifaceList)
            {
                ps.setInt(2, iface.getSourceId());
                ps.setInt(3, iface.getIfaceId());
                ps.executeUpdate();
            }
            ps.close();
            if (autoCommit)
            {
                con.commit();
            }
        }
        catch (Exception ex)
        {
            if (autoCommit)
            {
                try
                {
                    con.rollback();
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            ex.printStackTrace();
        }
        finally
        {
            if (autoCommit)
            {
                try
                {
                    con.setAutoCommit(true);
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Удаление из ipn_user_source_[mid] связей диапазонов и интерфейсов,
     * для которых нет соответствующего диапазона в ipn_user_range_[mid].
     */
    public void deleteWrongRangeIfaces()
    {

        try
        {

            // The LEFT JOIN finds source rows whose aid has no matching range id.
            String query = "SELECT user_source.aid, user_range.id FROM ipn_user_source_" + mid + " AS user_source "
                           + "LEFT JOIN ipn_user_range_" + mid + " AS user_range "
                           + "ON user_source.aid=user_range.id "
                           + "HAVING user_range.id IS NULL";

            PreparedStatement ps = con.prepareStatement(query);
            StringBuilder aidList = new StringBuilder(200);
            // Seeding the list with -1 keeps the IN list valid when nothing is found; aids 7 and 9
            // give "IN ( -1,7,9 )".
            aidList.append("-1");

            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                aidList.append(",").append(rs.getInt(1));
            }
            ps.close();

            query = "DELETE FROM ipn_user_source_" + mid + " WHERE aid IN ( " + aidList.toString() + " )";

            // A plain Statement runs this DELETE, with the list built from int values.
            Statement st = con.createStatement();
            st.executeUpdate(query);
            st.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private RangeIface getRangeIfaceFromRs(ResultSet rs) throws SQLException
    {
        RangeIface rangeIface = new RangeIface();
        rangeIface.setRangeId(rs.getInt("aid"));
        rangeIface.setSourceId(rs.getInt("source_id"));
        rangeIface.setIfaceId(rs.getInt("iface"));

        return rangeIface;
    }
}
