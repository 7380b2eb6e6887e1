/*
 * Reads and saves rule type groups in the table ipn_rule_type_group_<mid>, each row holding an id,
 * a name and the member rule ids in the rules_ids text column. getList turns rows into
 * RuleTypeGroup objects through getRuleFromRS, and update writes them back, converting the id set
 * to and from text with Utils.
 */
package ru.seltevo.bgbilling.modules.ipn.server.bean;

import seltevo.billing.server.CommonManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.modules.ipn.common.RuleTypeGroup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class RuleTypeGroupManager
    extends CommonManager
{
    private String tableName = null;
    
    public RuleTypeGroupManager( Connection con, int mid )
    {
        super( con, mid );
        this.tableName = "ipn_rule_type_group_" + mid;
    }
    public List<RuleTypeGroup> getList()
    {
        List<RuleTypeGroup> result = new ArrayList<RuleTypeGroup>();
        try
        {
            StringBuffer query = new StringBuffer();
            query.append( " SELECT * FROM " + tableName );
            PreparedStatement ps = con.prepareStatement( query.toString() );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                RuleTypeGroup group = getRuleFromRS( rs );
                result.add( group ); 
            }
            ps.close();
            return result;
        }
        catch( Exception ex )
        {
            // Read errors are only printed; the caller receives the groups read so far.
            ex.printStackTrace();
        }
        return result;
    }
    private RuleTypeGroup getRuleFromRS( ResultSet rs )
        throws SQLException
    {
        int id = rs.getInt( "id" );
        String name = rs.getString( "name" );
        String rulesIdSets = rs.getString( "rules_ids" );
        
        RuleTypeGroup group = new RuleTypeGroup();
        group.setId( id );
        group.setName( name );
        // rules_ids is kept as text and parsed into a set here; update writes it back with
        // Utils.listToString, so both must agree on the format.
        group.setRulesIdSets( Utils.stringToIntegerSet( rulesIdSets ) );
        return group;
    }
    /**
     * Добавление или обновление групы
     * @param group
     */
    public void update(RuleTypeGroup group)
    {
        try
        {
            StringBuffer query = new StringBuffer();
            // An id above zero updates that row; zero or a negative id means a new group and an
            // insert.
            if(group.getId() > 0)
            {
                query.append( " UPDATE  "+tableName );
                query.append( " SET name =  ?, " );
                query.append( " rules_ids =  ? " );
                query.append( " WHERE id = " + group.getId() );
            }
            else
            {
                query.append( " INSERT INTO "+tableName + "(name, rules_ids)" );
                query.append( " VALUES(?, ?)" );
            }
            PreparedStatement ps = con.prepareStatement( query.toString() );
            ps.setString( 1, group.getName() );
            ps.setString( 2, Utils.listToString( group.getRulesIdSets() ) );
            ps.executeUpdate();
            ps.close();
            
            if( group.getId() <= 0 )
            {
                // New groups take the generated id from the same connection right after the
                // insert, so a later call with this object updates that row instead of inserting
                // again.
                group.setId( ServerUtils.lastInsertId( con ) );
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            // Unlike getList, failures are rethrown as RuntimeException after printing, so a
            // failed save reaches the caller.
            throw new RuntimeException( ex );
        }
    }
}
