package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.PatternRule;
import seltevo.billing.server.ipn.bean.PatternRuleManager;

import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * Добавление правила из правила-шаблона (паттерна). Если указано значение в поле {A} в добавляемом правиле, то
 * оно не будет пустым, заменится на значение указанное в параметре адреса.
 * Пример: BSR {A}/32 4 {A}
 */
public class ActionAddPatternRule extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int pid = getIntParameter("pid", -1);
        String addr = getParameter("addr");

        String rule;

        // Both pid and addr are required. For example, pid=-1 or a missing addr throws before any
        // lookup.
        if(pid < 0 || addr == null || mid < 0)
            throw new BGException("Ошибка в параметрах запроса: pid=" + pid + "; addr=" + addr + "; mid=" + mid);

        PatternRule pr = new PatternRuleManager(con, mid).getPatternRuleByID(pid);
        if(pr != null)
        {
            rule = pr.getPattern();
            while (rule.indexOf("{A}") >= 0)
                rule = rule.substring(0, rule.indexOf("{A}")).concat(addr).concat(rule.substring(rule.indexOf("{A}") + 3));
        }
        else
            return;

        Element element = createElement(rootNode, "rule");
        StringTokenizer st = new StringTokenizer(rule, "\n");
        while (st.hasMoreTokens())
        {
            Element row = createElement(element, "row");
            createTextNode(row, st.nextToken());
        }
    }
}
