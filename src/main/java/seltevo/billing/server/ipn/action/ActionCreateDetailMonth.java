/*
 * Queues detail-creation tasks for one contract address range over a requested period. The period
 * is checked against the range's own validity dates and clipped to them. The range's interface
 * links are then grouped by source. One DetailCreateTask per source is stored through
 * DetailCreateTaskManager, each carrying the range's address bounds, that source's interface set
 * and the number of tasks in the batch.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.ipn.bean.DetailCreateTask;
import seltevo.billing.server.ipn.bean.DetailCreateTaskManager;
import seltevo.billing.server.ipn.bean.RangeIface;
import seltevo.billing.server.ipn.bean.RangeIfaceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;

/**
 * Создание задачи на формирование детализации
 */
public class ActionCreateDetailMonth extends ActionBase
{

    public void doAction() throws SQLException, BGException
    {
        int addressId = getIntParameter("address_id", -1);
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

        // Both dates are required; a missing date stops the action before any database lookup.
        if (date1 == null || date2 == null)
            throw new BGException("Укажите период");

        String file = getParameter("file");
        // A positive address_id and a positive module id are both required; otherwise the else
        // branch throws BGIllegalArgumentException.
        if (addressId > 0 && mid > 0)
        {
            AddressRangeManager manager = new AddressRangeManager(con, mid);
            AddressRange range = manager.getAddressRange(addressId);
            if (range == null)
                throw new BGException("Указанный диапазон адресов не найден");
            // Rejects a period with no overlap, such as a range starting on day 10 with a
            // requested period ending on day 5, or a range ending on day 5 with a period starting
            // on day 10. A null range date counts as open-ended, so it never triggers the
            // rejection.
            if (range.getDate1() != null && TimeUtils.dateBefore(date2, range.getDate1())
                    || range.getDate2() != null && TimeUtils.dateBefore(range.getDate2(), date1))
                throw new BGException("В указанный период адреса не принадлежали договору");

            // Clips the period to the range, so tasks cover only days on which the addresses
            // belonged to the contract; for example, a request for day 1 to day 31 against a range
            // valid from day 10 to day 20 becomes day 10 to day 20.
            if (range.getDate1() != null && TimeUtils.dateBefore(date1, range.getDate1()))
                date1 = range.getDate1();
            if (range.getDate2() != null && TimeUtils.dateBefore(range.getDate2(), date2))
                date2 = range.getDate2();

            // Groups interface ids by source id. A range linked to interfaces 1 and 2 on source 5
            // and to interface 3 on source 7 gives {5:{1,2}, 7:{3}}, and the sets drop duplicate
            // links.
            Map<Integer, Set<Integer>> sourceIfaces = new HashMap<Integer, Set<Integer>>();
            for (RangeIface rangeIface : (new RangeIfaceManager(con, mid)).getAdressRangeIfaces(addressId))
            {
                Set<Integer> ifaceSet = sourceIfaces.get(rangeIface.getSourceId());
                if (ifaceSet == null)
                {
                    ifaceSet = new HashSet<Integer>();
                    sourceIfaces.put(rangeIface.getSourceId(), ifaceSet);
                }
                ifaceSet.add(rangeIface.getIfaceId());
            }

            DetailCreateTaskManager taskManager = new DetailCreateTaskManager(con, mid);

            // Every task records the batch size, so with two sources each task gets count 2. A
            // range with no interface links adds no tasks and returns without error.
            int count = sourceIfaces.entrySet().size();
            for (Map.Entry<Integer, Set<Integer>> me : sourceIfaces.entrySet())
            {
                int sourceId = me.getKey().intValue();
                Set<Integer> ifaces = me.getValue();

                DetailCreateTask task = new DetailCreateTask();
                task.setModule(2);
                task.setSourceId(sourceId);
                task.setMonthPeriod(true);
                task.setCount(count);
                task.setFileName(file);
                task.setIpnFromAddr(range.getAddr1());
                task.setIpnToAddr(range.getAddr2());
                task.setIpnIfaceSet(ifaces);
                // Session bounds use the clipped dates, not the requested ones.
                task.setSessionStart(date1);
                task.setSessionEnd(date2);

                taskManager.addTask(task);
            }

            return;
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }

}
