/*
 * Returns one rule pattern by pid: its title, plus one row element for each line of the pattern
 * text.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.PatternRule;
import seltevo.billing.server.ipn.bean.PatternRuleManager;

import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

public class ActionPatternRule extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int pid = getIntParameter("pid", -1);

		// The pattern element is always added, so a new pattern (pid "new") gets an empty one.
		Element pattern = createElement(this.rootNode, "pattern");
		if( pid < 0 )
			return;

		PatternRuleManager pm = new PatternRuleManager(con, mid);

		PatternRule pr = pm.getPatternRuleByID( pid );

		// An unknown pid also leaves the pattern element empty instead of raising an error.
		if( pr != null )
		{
			pattern.setAttribute( "title", pr.getTitle() );

			// StringTokenizer skips empty tokens, so blank lines in the pattern produce no row. A
			// trailing \r from CRLF text would stay in the line.
			StringTokenizer st = new StringTokenizer(pr.getPattern(), "\n");
			while(st.hasMoreElements())
			{
				String line = st.nextToken();
				Element row = createElement(pattern, "row");
				createTextNode(row, line);
			}
		}
	}
}
