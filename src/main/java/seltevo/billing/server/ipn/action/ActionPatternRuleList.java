/*
 * Lists all rule patterns of mid as table/data rows, with the id in f0 and the title in f1.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.PatternRule;
import seltevo.billing.server.ipn.bean.PatternRuleManager;

import java.sql.SQLException;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Получение списка шаблонов правил
 */
public class ActionPatternRuleList extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Element table = createElement(this.rootNode, "table");
		Element data = createElement(table, "data");

		PatternRuleManager pm = new PatternRuleManager(this.con, this.mid);

		// No request parameters are read here. An empty list yields table/data with no rows.
		Vector<PatternRule> rules = pm.patternRuleList();

		int n = rules.size();

		for( int i = 0; i < n; i++ )
		{
			PatternRule pr = rules.get(i);
			Element element = createElement(data, "row");
            element.setAttribute("f0", String.valueOf(pr.getID()));
            element.setAttribute("f1", pr.getTitle());
		}
	}
}
