/*
 * Gives gate tests helpers that create module 1's gate types, rule types, gates and contract rules
 * through the module's own managers and return their ids, plus a status change and a read of its
 * log. cleanGates empties the module's gate tables before each test; as a JUnit 4 @Before of a
 * subclass it runs after DBTestBase opens the connection that every helper uses. A gate needs a
 * gate type id, a rule type the gate type it links to, and a contract rule the gate and rule type
 * ids, so tests call them in that order.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.GateTypeManager;
import seltevo.billing.server.ipn.bean.IPNContractStatusManager;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.RuleTypeManager;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;

import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;

import ru.seltevo.bgbilling.server.util.ModuleSetup;

/**
 * Gates, gate types, rule types and contract rules of module 1 made through the module's managers.
 */
public abstract class GateTestBase extends DBTestBase
{
    /**
     * The module id passed to every manager; the cleaned tables carry the same number in their
     * names.
     */
    protected static final int MID = 1;

    @Before
    public void cleanGates() throws Exception
    {
        // Gate, type, rule, contract rule and log tables, contract statuses with their log, and
        // vlans are emptied, so each test sees only rows it makes.
        clean( "ipn_gate_1", "ipn_gate_type_1", "ipn_rule_type_1", "ipn_gate_rule_1", "ipn_user_gate_1", "ipn_user_gate_rule_log_1",
               "ipn_contract_status_1", "ipn_contract_status_log_1", "ipn_gate_vlan_1" );
    }

    /** Gate type with the worker class, more config lines and the rule template; returns its id. */
    protected int gateType( String worker, String config, String rule, String script )
    {
        GateType type = new GateType();
        type.setTitle( worker );
        type.setComment( "" );
        // The worker name is appended to a fixed package to form gate_manager.class, and the extra
        // config follows after a CRLF; with config '' the class line is followed by an empty line.
        type.setConfig( "gate_manager.class=seltevo.billing.server.ipn." + worker + "\r\n" + config );
        type.setRule( rule );
        type.setScript( script );
        new GateTypeManager( con, MID ).updateType( type );
        // The id is read from the type object after updateType has saved it.
        return type.getId();
    }

    /** Rule type linked to the gate type; returns its id. */
    protected int ruleType( int gateTypeId, String data )
    {
        RuleType ruleType = new RuleType();
        ruleType.setTitle( "rule" );
        ruleType.setComment( "" );
        ruleType.setData( data );
        RuleTypeManager manager = new RuleTypeManager( con, MID );
        manager.updateType( ruleType );
        // The rule type is linked to the gate type as a list of one item.
        manager.updateGateRules( gateTypeId, Arrays.asList( ruleType ) );
        return ruleType.getId();
    }

    protected int gate( int typeId, int port, String config, int parentId )
    {
        Gate gate = new Gate();
        gate.setHost( "127.0.0.1" );
        gate.setPort( port );
        gate.setKeyword( "secret" );
        // The comment 'gate ' plus the port tells gates apart, since every gate shares the same
        // host and keyword.
        gate.setComment( "gate " + port );
        gate.setTypeId( typeId );
        gate.setConfig( config );
        gate.setParentId( parentId );
        new GateManager( con, MID ).updateGate( "new", gate );
        return gate.getId();
    }

    protected void rule( int cid, int gateId, String text, int ruleTypeId )
    {
        UserGateRule rule = new UserGateRule();
        rule.setContractID( cid );
        rule.setGateID( gateId );
        rule.setRuleText( text );
        rule.setRuleTypeId( ruleTypeId );
        // The rule is saved as a new one; IPNTestGatesTest passes 0 as ruleTypeId for a rule
        // without a rule type.
        new UserGateRuleManager( con, MID ).updateUserGateRule( "new", rule );
    }

    /** Sets the contract's status and pushes it to its gates, as SetContractStatus does. */
    protected void status( int cid, int status )
    {
        new IPNContractStatusManager( con, MID, new ModuleSetup( con, MID ) ).changeStatus( cid, status, 0, true );
    }

    /** Comments the status changes of the contract logged, one a line. */
    protected String statusLog( int cid ) throws Exception
    {
        StringBuilder result = new StringBuilder();
        try( Statement st = con.createStatement() )
        {
            // The query has no ORDER BY, so the lines come in whatever order the database returns
            // them.
            java.sql.ResultSet rs = st.executeQuery( "SELECT comment FROM ipn_contract_status_log_1 WHERE cid=" + cid );
            while( rs.next() )
            {
                result.append( rs.getString( 1 ) ).append( '\n' );
            }
        }
        return result.toString();
    }

    protected static <T> List<T> from( List<T> list, int start )
    {
        // Returns a view of the list from index start to its end, so from(list, 3) drops the first
        // three entries; a start beyond the size throws IndexOutOfBoundsException.
        return list.subList( start, list.size() );
    }
}
