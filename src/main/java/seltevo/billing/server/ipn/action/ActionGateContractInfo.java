/*
 * Collects gate data for one contract: the gates it has user rules on, its current status, and its
 * status log from two months back. cid is read from the request and, like mid, must not be -1,
 * otherwise a BGException is thrown. The output goes into three children of rootNode, named gates,
 * gate and table.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.IPNContractStatusLogRecord;
import seltevo.billing.server.ipn.bean.IPNContractStatusManager;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;
import seltevo.billing.server.model.SearchResult;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.UserMap;

public class ActionGateContractInfo extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int cid = getIntParameter("cid", -1);

        if (mid == -1 || cid == -1)
            throw new BGException("Ошибка в параметрах запроса");

        Element gates = createElement(rootNode, "gates");

        UserGateRuleManager ugrm = new UserGateRuleManager(con, mid);
        List<UserGateRule> userRules = ugrm.getUserGateRules(cid);

        GateManager gm = new GateManager(con, mid);

        // Rules whose gate cannot be found are skipped, so there can be fewer item elements than
        // rules.
        for (int i = 0, size = userRules.size(); i < size; i++)
        {
            UserGateRule ugr = userRules.get(i);
            Gate gate = gm.getGateByID(ugr.getGateID());

            if (gate != null)
            {
                Element item = createElement(gates, "item");
                // id carries the user rule ID, while gid is the gate's own ID and gtid is its
                // type.
                item.setAttribute("id", String.valueOf(ugr.getID()));
                item.setAttribute("title", gate.getTitle());
                item.setAttribute("gid", String.valueOf(gate.getId()));
                item.setAttribute("gtid", String.valueOf(gate.getTypeId()));
            }
        }

        Element gate = createElement(rootNode, "gate");

        IPNContractStatusManager csm = new IPNContractStatusManager(con, mid, moduleSetup);
        gate.setAttribute("status", String.valueOf(csm.getContractStatus(cid)));

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // The log window starts two calendar months before now, with the day clamped to the
        // shorter month; for example, from the 30th of April it goes back to the last day of
        // February.
        Calendar now = new GregorianCalendar();
        now.add(Calendar.MONTH, -2);

        SearchResult<IPNContractStatusLogRecord> searchResult = new SearchResult<IPNContractStatusLogRecord>();
        searchResult.getPeriod().setFromDate(now.getTime());

        csm.searchIPNContractStatusLogRecordList(searchResult, cid, true);

        for (IPNContractStatusLogRecord logRecord : searchResult.getList())
        {
            Element element = createElement(data, "row");

            // The columns are positional: f0 is the time, f1 the status text, f2 the user name and
            // f3 the comment.
            element.setAttribute("f0", TimeUtils.format(logRecord.getDate(), "dd.MM.yyyy HH:mm:ss"));
            element.setAttribute("f1", IPNContractStatusManager.statusToString(logRecord.getStatusId()));
            element.setAttribute("f2", UserMap.getUser(logRecord.getUserId()).getName());
            element.setAttribute("f3", logRecord.getComment());
        }
    }
}
