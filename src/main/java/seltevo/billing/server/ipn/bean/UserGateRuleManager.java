/*
 * Reads and writes contract-to-gate rules in the per-module table ipn_user_gate_<mid>, and
 * loadFromResultSet maps each row to a UserGateRule. Most writes go through updateUserGateRule.
 * For a new rule it first deletes any row for the same contract and gate, then inserts; for an
 * existing rule it updates by row id. In both cases it adds a RuleTypeLog entry through
 * RuleTypeLogManager when the rule type is new or has changed. getUserGateRules passes
 * SQLException on to its caller and updateUserGateRule rethrows errors wrapped in
 * RuntimeException. The other methods print their errors and return an empty list, null or
 * nothing.
 */
package seltevo.billing.server.ipn.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.modules.ipn.common.bean.RuleTypeLog;
import ru.seltevo.bgbilling.modules.ipn.server.bean.RuleTypeLogManager;
import ru.seltevo.common.Utils;

public class UserGateRuleManager {

	private Connection con;
	
	private int mid = -1;
	
	public UserGateRuleManager(Connection con, int mid) {
		this.con = con;
		this.mid = mid; 
	}

	/**
	 * The gate table is joined only to sort the rules by the gate's host and then its port.
	 * Because it is a LEFT JOIN, a rule still appears when no gate row matches, and only user_gate
	 * columns are selected.
	 */
	public List<UserGateRule> getUserGateRules(int cid) throws SQLException {
		List<UserGateRule> result = new ArrayList<UserGateRule>(5);
		
		String query = null;
		PreparedStatement ps = null;
		
		query = new StringBuilder()
			.append("SELECT user_gate.* FROM ipn_user_gate_").append(this.mid).append(" as user_gate ")
				.append(" LEFT JOIN ipn_gate_").append(this.mid).append(" as gate ON gate.id = user_gate.fwid ")
				.append(" WHERE user_gate.cid=?")
						.append(" ORDER BY gate.host, gate.port ").toString();		
		ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		ResultSet rs = ps.executeQuery();		
		while (rs.next()) {
			UserGateRule rule = new UserGateRule();
			// The rule is added to the list before it is filled, which works because the list
			// holds the same object that loadFromResultSet fills.
			result.add(rule);
			loadFromResultSet(rs, rule);
		}
		ps.close();
		
		return result;
	}

	/**
	 * Returns every rule for gate gid, in no set order, or an empty list on error.
	 */
	public List<UserGateRule> getUserGateRulesForGate(int gid) {
		List<UserGateRule> result = new ArrayList<UserGateRule>(5);
		
		String query = null;
		PreparedStatement ps = null;
		
		try {
			query = new StringBuilder()
				.append("SELECT * FROM ipn_user_gate_").append(this.mid).append(" WHERE fwid=?").toString();		
			ps = con.prepareStatement(query);
			ps.setInt(1, gid);
			ResultSet rs = ps.executeQuery();		
			while (rs.next()) {
				UserGateRule rule = new UserGateRule();
				result.add(rule);
				loadFromResultSet(rs, rule);
			}
			ps.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Returns the first rule that matches both the gate and the contract, or null if none matches
	 * or the query fails.
	 */
	public UserGateRule getUserGateRule(int gid, int cid) {
		UserGateRule result = null;
		
		String query = null;
		PreparedStatement ps = null;
		
		try {
			query = new StringBuilder()
				.append("SELECT * FROM ipn_user_gate_").append(this.mid).append(" WHERE fwid=? AND cid=?").toString();		
			ps = con.prepareStatement(query);
			ps.setInt(1, gid);
			ps.setInt(2, cid);
			ResultSet rs = ps.executeQuery();		
			if (rs.next()) {
				result = new UserGateRule();
				loadFromResultSet(rs, result);
			}
			ps.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public UserGateRule getUserGateRule(int id) {
		UserGateRule result = null;
		
		String query = null;
		PreparedStatement ps = null;
		
		try {
			query = new StringBuilder()
				.append("SELECT * FROM ipn_user_gate_").append(this.mid).append(" WHERE id=?").toString();		
			ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();		
			if (rs.next()) {
				result = new UserGateRule();
				loadFromResultSet(rs, result);
			}
			ps.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * The log entry written by this overload records user id 0.
	 */
	public void updateUserGateRule(String id, UserGateRule ugr) {
		updateUserGateRule(id, ugr, 0);
	}
	
	public void updateUserGateRule(String id, UserGateRule ugr, int userId) {
		String query = null;
		PreparedStatement ps = null;
		UserGateRule old = null;
		try {
			// The id "new" or "0" means create. Deleting every row for this contract and gate
			// before inserting leaves exactly one row for that pair after this path.
			if ("new".equals(id) || "0".equals(id)) {
				query = new StringBuilder()
							.append("DELETE FROM ipn_user_gate_").append(this.mid).append(" WHERE cid=? and fwid=?").toString();
				ps = con.prepareStatement(query);
				ps.setInt(1, ugr.getContractID());
				ps.setInt(2, ugr.getGateID());
				ps.executeUpdate();
				ps.close();

				query = new StringBuilder()
				.append("INSERT INTO ipn_user_gate_").append(this.mid).append(" ( cid, fwid, rule_txt, rtid ) ").append("VALUES ( ?, ?, ?, ? )").toString();
				ps = con.prepareStatement(query);
				ps.setInt(1, ugr.getContractID());
				ps.setInt(2, ugr.getGateID());

				ps.setString(3, ugr.getRuleText());
				ps.setInt(4, ugr.getRuleTypeId());
				ps.executeUpdate();
				ps.close();				
			} else {
				// The old row is read before the update so its rule type can be compared with the
				// new one below. The lookup and the WHERE clause use the same parsed id.
				old = getUserGateRule(Utils.parseInt(id, -1));
				query = new StringBuilder()
					.append("UPDATE ipn_user_gate_").append(this.mid).append(" SET rule_txt=?, rtid=? WHERE id=?").toString();	
				ps = con.prepareStatement(query);
				ps.setString(1, ugr.getRuleText());
				ps.setInt(2, ugr.getRuleTypeId());				
				ps.setInt(3, Utils.parseInt(id, -1));
				ps.executeUpdate();
				ps.close();
			}
			
			// On the insert path old is null, so every insert is logged; an update whose id finds
			// no row is logged too. For example, an old rtid of 3 and a new rtid of 3 write no
			// log, while a new rtid of 4 writes one.
			if (old == null || old.getRuleTypeId() != ugr.getRuleTypeId()) {
				RuleTypeLogManager man = new RuleTypeLogManager(con, mid);
				RuleTypeLog log = new RuleTypeLog();
				
				log.setTypeId(ugr.getRuleTypeId());
				log.setUserId(userId);
				log.setDate(new Date());
				log.setGateId(ugr.getGateID());
				log.setContractId(ugr.getContractID());
				log.setUserId(userId);
				
				man.addLog(log);
			}			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Wrapping the error lets callers see that the write failed, which this class's other
			// methods do not show.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The fwid column holds the gate id and rtid holds the rule type id.
	 */
	private void loadFromResultSet(ResultSet rs, UserGateRule rule) throws SQLException {
		rule.setID(rs.getInt("id"));
		rule.setContractID(rs.getInt("cid"));
		rule.setGateID(rs.getInt("fwid"));
		rule.setRuleText(rs.getString("rule_txt"));
		rule.setRuleTypeId(rs.getInt("rtid"));
	}

    /**
     * If no row has this id, nothing is deleted and no error is raised.
     */
    public void deleteUserGateRule(int id) {
        String query = null;
        PreparedStatement ps = null;
        try {
            query = new StringBuilder().append("DELETE FROM ipn_user_gate_").append(this.mid)
                .append(" WHERE id=?").toString();

            ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        }
         catch (Exception ex) {
             ex.printStackTrace();
         }
    }

    /**
     * Returns one contract title for each rule on the gate. With the LEFT JOIN, a rule whose
     * contract row is missing adds a null title. gid is an int written straight into the SQL text.
     */
    public List<String> getGateContracts(int gid) {
        List<String> result = new ArrayList<String>();
        
        String query = null;
        PreparedStatement ps = null;        
        try {
            query = new StringBuilder()
                .append("SELECT contract.title FROM ipn_user_gate_").append(this.mid).append(" AS gate")
                    .append(" LEFT JOIN contract ON contract.id = gate.cid")
                            .append(" WHERE gate.fwid = ").append(gid).toString();
            
            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getString("title"));
            }
            ps.close();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
