/*
 * Builds a table/data/row XML tree holding every rule type of the module, one row per type with
 * id, title and comment attributes. It takes no group parameter and requires only a positive mid.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.RuleTypeManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionRuleTypeTable extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        if( mid <= 0 )
        {
            throw new BGIllegalArgumentException();
        }

        // The table and data elements are created before the query, so an empty type list still
        // yields an empty table.
        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );

        RuleTypeManager rtManager = new RuleTypeManager( con, mid );
        List<RuleType> rtList = rtManager.getTypeList();

        for( RuleType rt : rtList )
        {
            Element row = createElement( data, "row" );
            row.setAttribute( "id", String.valueOf( rt.getId() ) );
            row.setAttribute( "title", rt.getTitle() );
            row.setAttribute( "comment", rt.getComment() );
        }
    }
}
