/*
 * Reads and writes rule pattern records (id, title, pattern, comment) in a per-module table whose
 * name ends in the mid given at construction. It works over a connection that the caller owns.
 * Every method catches all exceptions and only prints them, so a failure shows up as no change, an
 * empty list or null.
 */
package seltevo.billing.server.ipn.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class PatternRuleManager
{
    private Connection con;
    private int mid;

    public PatternRuleManager(Connection con, int mid)
    {
        this.con = con;
        this.mid = mid;
    }

    public void updatePatternRule(String id, PatternRule pr)
    {
        String query = null;
        PreparedStatement ps = null;
        try
        {
            // The literal id "new" inserts a row with an id assigned by the database. Any other
            // value is bound as a string in the UPDATE's WHERE clause, and an id with no row
            // changes nothing.
            if ("new".equals(id)) // new pattern
            {
                query = "INSERT INTO ipn_rule_pattern_" + mid + " ( title, pattern ) " +
                        "VALUES ( ?, ? )";
                ps = con.prepareStatement(query);
                ps.setString(1, pr.getTitle());
                ps.setString(2, pr.getPattern());
                ps.executeUpdate();
            }
            else
            {
                query = "UPDATE ipn_rule_pattern_" + mid + " SET title=?, pattern=? " +
                        "WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setString(1, pr.getTitle());
                ps.setString(2, pr.getPattern());
                ps.setString(3, id);
                ps.executeUpdate();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Получить список шаблонов правил, упорядоченный по названию.
     */
    public Vector<PatternRule> patternRuleList()
    {
        Vector<PatternRule> result = new Vector<PatternRule>();

        String query = null;
        PreparedStatement ps = null;
        try
        {
            // Rows come back sorted by title.
            query = "SELECT * FROM ipn_rule_pattern_" + mid + " ORDER BY title";
            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                PatternRule pr = new PatternRule();
                loadFromResultSet(rs, pr);
                result.add(pr);
            }
            rs.close();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the comment column as well, although updatePatternRule writes only title and pattern.
     */
    private void loadFromResultSet(ResultSet rs, PatternRule pr) throws SQLException
    {
        pr.setID(rs.getInt("id"));
        pr.setTitle(rs.getString("title"));
        pr.setPattern(rs.getString("pattern"));
        pr.setComment(rs.getString("comment"));
    }

    /**
     * Returns null when no row has this id or the query fails.
     */
    public PatternRule getPatternRuleByID(int id)
    {
        PatternRule result = null;

        String query = null;
        PreparedStatement ps = null;
        try
        {
            query = "SELECT * FROM ipn_rule_pattern_" + mid + " WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                result = new PatternRule();
                loadFromResultSet(rs, result);
            }
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Deleting an id that doesn't exist is not reported.
     */
    public void deletePatternRule(int id)
    {
        String query = null;
        PreparedStatement ps = null;
        try
        {
            query = "DELETE FROM ipn_rule_pattern_" + mid + " WHERE id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
