/*
 * Reads and writes rule types kept in a per-mid table, and the links between gate types and rule
 * types kept in a second per-mid table. Every query builds its table name from the two fields set
 * in the constructor, and getTypeFromRs turns each row into a RuleType. Failures are printed and
 * swallowed, so callers get an empty or partly filled list or map, null, or false rather than an
 * exception.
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

public class RuleTypeManager
{
	/**
	 * Shared by every method; statements are prepared on it but it is never closed here, so the
	 * caller owns it.
	 */
	private Connection con;
	private String tableName;
	private String tableGateRuleName;

	/**
	 * The mid suffix selects the table pair: mid 3 gives ipn_rule_type_3 and ipn_gate_rule_3.
	 */
	public RuleTypeManager(Connection con, int mid) {
		this.con = con;
		tableName = new StringBuilder( "ipn_rule_type_" ).append( mid ).toString();
		tableGateRuleName = new StringBuilder( "ipn_gate_rule_" ).append( mid ).toString();
	}
	
	/**
	 * All rule types sorted by title; if a failure happens mid-read, the rows read before it are
	 * returned.
	 */
	public List<RuleType> getTypeList() {
		List<RuleType> result = new ArrayList<>();
		try {
			String query = new StringBuilder( "SELECT * FROM " ).append( tableName ).append( " ORDER BY title").toString();
			PreparedStatement ps = con.prepareStatement( query );
			ResultSet rs = ps.executeQuery();
			while( rs.next() ) {
				result.add( getTypeFromRs( rs ) );
			}
			ps.close();
			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The WHERE clause tests a column of the joined link table, so rows without a link drop out
	 * and only types linked to gateTypeId are returned, sorted by title.
	 */
	public List<RuleType> getTypeList( int gateTypeId ) {
		List<RuleType> result = new ArrayList<>();
		try {
			String query = new StringBuilder( "SELECT type.* FROM " ).append( tableName ).append( " AS type")
						.append( " LEFT JOIN " ).append( tableGateRuleName ).append( " AS link" )
						.append( " ON link.rtid = type.id " ).append( " WHERE  link.gtid = ?").append( " ORDER BY title").toString();
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, gateTypeId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() ) {
				result.add( getTypeFromRs( rs ) );
			}
			ps.close();
			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Replaces the gate's link set: all rows for gateTypeId are removed first, then one row is
	 * inserted per rule. An empty rules list leaves the gate with no links.
	 */
	public List<RuleType> updateGateRules( int gateTypeId, List<RuleType> rules ) {
		List<RuleType> result = new ArrayList<>();
		try {
			String query = new StringBuilder( "DELETE FROM " ).append( tableGateRuleName ).append( " WHERE gtid = ? " ).toString();
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, gateTypeId );
			ps.executeUpdate();
			ps.close();

			query = new StringBuilder( "INSERT INTO " ).append( tableGateRuleName ).append( " (gtid, rtid) " ).append( " VALUES(?, ?) " ).toString();
			ps = con.prepareStatement( query );
			// The gate id stays bound across executions, so only parameter 2 changes in the loop.
			ps.setInt( 1, gateTypeId );

			for( RuleType rule : rules ) {
				ps.setInt( 2, rule.getId() );
				ps.executeUpdate();
			}

			ps.close();
			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Same linked-type query as getTypeList(int) without ordering, keyed by id; a type linked
	 * twice to the gate lands in the map once.
	 */
	public Map<Integer, RuleType> getTypeMap( int gateTypeId ) {
		Map<Integer, RuleType> result = new HashMap<>();
		try {
			String query = new StringBuilder( "SELECT type.* FROM " ).append( tableName ).append( " AS type")
					.append( " LEFT JOIN " ).append( tableGateRuleName ).append( " AS link" )
					.append( " ON link.rtid = type.id " ).append( " WHERE  link.gtid = ?").toString();
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, gateTypeId );
			ResultSet rs = ps.executeQuery();
			while( rs.next() ) {
				RuleType type = getTypeFromRs( rs );
				result.put( type.getId(), type );
			}
			ps.close();
			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public Map<Integer, RuleType> getTypeMap() {
		Map<Integer, RuleType> result = new HashMap<>();
		try {
			String query = new StringBuilder( "SELECT * FROM " ).append( tableName ).toString();
			PreparedStatement ps = con.prepareStatement( query );
			ResultSet rs = ps.executeQuery();
			while( rs.next() ) {
				RuleType type = getTypeFromRs( rs );
				result.put( type.getId(), type );
			}
			ps.close();
			return result;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Null when no row has this id or the query fails.
	 */
	public RuleType getType(int id) {
		RuleType result = null;
		try {
			String query = new StringBuilder( "SELECT * FROM " ).append( tableName ).append( " WHERE id=?").toString();
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt(1, id );
			ResultSet rs = ps.executeQuery();
			if( rs.next() ) {
				result = getTypeFromRs( rs );
			}
			ps.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * An id of zero or below marks a new row: it is inserted, and the object receives the id that
	 * ServerUtils.lastInsertId reads from the generated keys. Otherwise the row with that id is
	 * overwritten.
	 */
	public void updateType(RuleType type) {
		try {
			String query = null;
			PreparedStatement ps = null;

			if( type.getId() <= 0 ) {
				query = new StringBuilder( "INSERT INTO " ).append( tableName ).append( " (title, comment, data) VALUES (?, ?, ?)" ).toString();
				ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS );
			}
			else {
				query = new StringBuilder( "UPDATE " ).append( tableName ).append( " SET  title=?, comment=?, data=? WHERE id=?" ).toString();
				ps = con.prepareStatement( query );
				// The UPDATE binds id last, at position 4, after the three shared columns set
				// below.
				ps.setInt(4, type.getId());
			}
			ps.setString(1, type.getTitle());

			ps.setString(2, type.getComment());
			ps.setString(3, type.getData());

			ps.executeUpdate();

			if( type.getId() <= 0 ) {
				type.setId( ServerUtils.lastInsertId( ps ) );
			}
			ps.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refuses to delete a type that any gate link still references, returning false; returns true
	 * only after the DELETE runs.
	 */
	public boolean deleteType(int id) {
		try {
			String query = new StringBuilder( "SELECT * FROM " ).append( tableGateRuleName ).append( " WHERE rtid=?" ).toString();
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt(1, id );
			ResultSet rs = ps.executeQuery();
			if( rs.next() ) {
				return false;
			}

			query = new StringBuilder( "DELETE FROM " ).append( tableName ).append( " WHERE id=?" ).toString();
			ps = con.prepareStatement( query );
			ps.setInt(1, id );
			ps.executeUpdate();
			ps.close();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Expects the current row to carry id, title, comment and data columns.
	 */
	private RuleType getTypeFromRs(ResultSet rs) throws SQLException {
		RuleType result = new RuleType();
		result.setId(rs.getInt( "id" ));
		result.setTitle(rs.getString( "title" ));
		result.setComment(rs.getString( "comment" ));
		result.setData(rs.getString( "data" ));
		return result;
	}

}
