/*
 * Request action that lets a contract's gate rules switch rule type where the gate allows customer
 * control. When save is present, execute validates and saves the submitted gate_ parameters. It
 * then always lists the gates that offer a choice, together with their selectable types. All
 * submitted entries are validated before any is written, so one disallowed entry aborts the whole
 * save.
 */
package ru.seltevo.bgbilling.modules.ipn.server.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.RuleTypeManager;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.kernel.base.server.action.Action;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.DataMap;

public class ActionGateRuleControl extends Action
{
    public void execute() throws SQLException, BGException
    {
        if( req.get( "save", null ) != null )
        {
            checkRuleTypes();
            update();
        }
        list();
    }

    private void checkRuleTypes() throws SQLException, BGException
    {
        // Each entry's key is parsed as a gate ID and its value as the requested rule type ID.
        ParameterMap map = req.sub( "gate_" );
        UserGateRuleManager man = new UserGateRuleManager( con, mid );
        RuleTypeManager typeManager = new RuleTypeManager( con, mid );
        for( Map.Entry e : map.entrySet() )
        {
            int gateId = Integer.valueOf( (String)e.getKey() );
            int ruleTypeId = Integer.valueOf( (String)e.getValue() );
            UserGateRule rule = man.getUserGateRule( gateId, cid );
            Gate gate = new GateManager( con, mid ).getGateByID( gateId );
            boolean allowed = false;
            // A choice is allowed only if the contract already has a rule with a positive type on
            // that gate, the gate exists, and its customer.control option is above 0. The
            // requested type must also be the current one or one listed for the gate's type. For
            // example, with current type 3 and list {1, 2}, types 3, 1 and 2 pass, and 5 throws.
            if( rule != null && rule.getRuleTypeId() > 0 && gate != null )
            {
                Preferences gateSetup = new DefaultSetup( gate.getConfig(), "\r\n" );
                if( gateSetup.getInt( "customer.control", 0 ) > 0 )
                {
                    allowed = ( ruleTypeId == rule.getRuleTypeId() );
                    for( RuleType type : typeManager.getTypeList( gate.getTypeId() ) )
                    {
                        allowed |= ( type.getId() == ruleTypeId );
                    }
                }
            }
            if( !allowed )
            {
                throw new BGException( "Недопустимый тип правила для шлюза", (Throwable)null );
            }
        }
    }

    private void list() throws SQLException
    {
        UserGateRuleManager man = new UserGateRuleManager( con, mid );
        List<UserGateRule> rules = man.getUserGateRules( cid );
        List<DataMap> gates = new ArrayList<DataMap>();
        DataMap map;

        for( UserGateRule rule : rules )
        {
            // Gates that GateManager does not return, or that lack customer.control, are skipped,
            // matching what checkRuleTypes accepts.
            if( rule.getRuleTypeId() > 0 )
            {
                Gate gate = new GateManager( con, mid ).getGateByID( rule.getGateID() );
                if( gate == null )
                {
                    continue;
                }

                Preferences gateSetup = new DefaultSetup( gate.getConfig(), "\r\n" );
                if( gateSetup.getInt( "customer.control", 0 ) > 0 )
                {
                    map = new DataMap();
                    map.put( "id", gate.getId() );
                    map.put( "title", gate.getTitle() );
                    map.put( "ruleTypeId", rule.getRuleTypeId() );

                    RuleTypeManager typeManager = new RuleTypeManager( con, mid );

                    List<DataMap> list = new ArrayList<DataMap>();

                    List<RuleType> types = typeManager.getTypeList( gate.getTypeId() );

                    boolean found = false;
                    for( RuleType type : types )
                    {
                        addRuleType( list, type );
                        found |= ( type.getId() == rule.getRuleTypeId() );
                    }
                    // The current type is appended when the gate's type list lacks it, so the
                    // present selection can still be shown and resubmitted. checkRuleTypes accepts
                    // it for the same reason.
                    if( !found )
                    {
                        RuleType type = typeManager.getType( rule.getRuleTypeId() );
                        addRuleType( list, type );
                    }
                    map.put( "list", list );

                    gates.add( map );
                }
            }
        }
        // Result parameter gates holds one map per gate, with id, title, ruleTypeId, and a list of
        // id/title pairs.
        setResultParam( "gates", gates );
    }

    private void addRuleType( List<DataMap> list, RuleType type )
    {
        DataMap listMap = new DataMap();
        listMap.put( "id", type.getId() );
        listMap.put( "title", type.getTitle() );
        list.add( listMap );
    }

    /**
     * Runs only after checkRuleTypes has passed, which required a rule for every submitted gate,
     * so getUserGateRule finds one here. Each rule is saved with its new type through
     * updateUserGateRule under its own ID string.
     */
    private void update()
    {
        ParameterMap map = req.sub( "gate_" );
        for( Map.Entry e : map.entrySet() )
        {
            int gateId = Integer.valueOf( (String)e.getKey() );
            int ruleTypeId = Integer.valueOf( (String)e.getValue() );
            UserGateRuleManager man = new UserGateRuleManager( con, mid );
            UserGateRule rule = man.getUserGateRule( gateId, cid );
            rule.setRuleTypeId( ruleTypeId );

            man.updateUserGateRule( String.valueOf( rule.getID() ), rule, -1 );

        }
    }
}
