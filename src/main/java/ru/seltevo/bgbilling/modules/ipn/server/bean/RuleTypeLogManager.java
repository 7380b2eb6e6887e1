/*
 * Records and lists rule type log entries in ipn_user_gate_rule_log_<mid>, each tying a rule type,
 * a user and a date to a contract and gate. list filters by contract and gate and joins the rule
 * title and user name for display through getFromRS; addLog inserts one entry and copies back its
 * generated id. Errors in both methods are printed and not rethrown.
 */
package ru.seltevo.bgbilling.modules.ipn.server.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.CommonManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.modules.ipn.common.bean.RuleTypeLog;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class RuleTypeLogManager
    extends CommonManager
{
    private String tableName = null;
    
    public RuleTypeLogManager( Connection con, int mid )
    {
        super( con, mid );
        this.tableName = "ipn_user_gate_rule_log_" + mid;
    }
    public List<RuleTypeLog> list(int cid, int gid)
    {
        List<RuleTypeLog> result = new ArrayList<RuleTypeLog>();
        
        try
        {
            StringBuffer query = new StringBuffer();
            // The joins add the rule title from ipn_rule_type_<mid> and the user's name; as LEFT
            // JOINs they keep log rows whose rule or user is missing, leaving those labels null.
            query.append( " SELECT log.*, rule.title as ruleTitle, user.name  as user FROM "+tableName + " as log ");
            query.append( " LEFT JOIN ipn_rule_type_"+this.mid+" as rule ON log.rtid = rule.id " );
            query.append( " LEFT JOIN user ON log.user_id = user.id ");
            // cid and gid are bound parameters; with no ORDER BY, entry order is whatever the
            // database returns.
            query.append( " WHERE cid = ? AND gid = ? ");
            
            PreparedStatement ps = con.prepareStatement( query.toString() );
            ps.setInt( 1, cid );
            ps.setInt( 2, gid );
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                RuleTypeLog log = getFromRS(rs);
                result.add( log );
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
    private RuleTypeLog getFromRS( ResultSet rs )
        throws SQLException
    {
        int id = rs.getInt( "id" );
        int rtid = rs.getInt( "rtid" );
        int userId = rs.getInt( "user_id" );
        int cid = rs.getInt( "cid" );
        int gid = rs.getInt( "gid" );
        // A Timestamp is a java.util.Date subclass, so it is stored as is.
        Date date = rs.getTimestamp( "date" );
        String ruleTitle = rs.getString( "ruleTitle" );
        String user = rs.getString( "user" );
        
        RuleTypeLog log = new RuleTypeLog();
        log.setId( id );
        log.setTypeId( rtid );
        log.setUserId( userId );
        log.setContractId( cid );
        log.setDate( date );
        log.setRuleTypeName( ruleTitle );
        log.setUserName( user );
        log.setGateId( gid );
        return log;
    }
    public void addLog(RuleTypeLog log)
    {
        try
        {
            StringBuffer query = new StringBuffer();
            query.append( " INSERT INTO "+tableName + "(rtid, user_id, cid, date, gid )" );
            query.append( " VALUES(?, ?, ?, ?, ?)" );
            PreparedStatement ps = con.prepareStatement( query.toString() );
            // idx counts up so the bind order matches the column list rtid, user_id, cid, date,
            // gid.
            int idx = 1;
            ps.setInt( idx++, log.getTypeId() );
            ps.setInt( idx++, log.getUserId() );
            ps.setInt( idx++, log.getContractId() );
            ps.setTimestamp( idx++, TimeUtils.convertDateToTimestamp( log.getDate() ) );
            ps.setInt( idx++, log.getGateId() );
            ps.executeUpdate();
            
            ps.close();
            
            // The generated id is read right after the insert on the same connection; if anything
            // fails first, the log keeps its previous id.
            log.setId( ServerUtils.lastInsertId( con ) );
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
