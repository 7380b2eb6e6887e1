/*
 * Builds an XML report of traffic per service for a single day. doAction parses the date1 request
 * parameter as dd.MM.yyyy and hands the calendar to traffic. traffic writes the xslt, contract and
 * date attributes on rootNode, then adds one service element per service of mid, each holding one
 * address child per address range of cid. Each address's traffic value comes from fillData, and
 * the service's all attribute is the sum of those values. fillData sums the amount column of a
 * per-month table for that day, service and address, and returns 0 when the month's table does not
 * exist.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.service.bean.Service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Трафик по услугам.
 */
public class ActionDispathTrafficIpn extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String date1 = getParameter("date1");

        // traffic checks for a null calendar before touching rootNode, so a date that yields null
        // produces no report data.
        traffic(TimeUtils.parseCalendar(date1, "dd.MM.yyyy"));
    }

    public void traffic(Calendar d1)
    {
        try
        {
            // A negative cid or a missing date only logs to stderr and returns, so the response
            // carries no attributes or service elements.
            if (cid < 0 || d1 == null)
            {
                System.err.println("Error in params ActionContractBalanceAll::balance()");
                return;
            }

            // The stylesheet location comes from the module setup key ipn.xslt; without that key
            // the xslt attribute is left off.
            String xslUrl = moduleSetup.get("ipn.xslt", null);
            if (xslUrl != null)
            {
                rootNode.setAttribute("xslt", xslUrl);
            }

            // When no contract is found for cid, the contractTitle and comment attributes are
            // simply omitted.
            Contract contract = new ContractManager(con).getContractByID(cid);
            if (contract != null)
            {
                rootNode.setAttribute("contractTitle", contract.getTitle());
                rootNode.setAttribute("comment", contract.getComment());
            }

            rootNode.setAttribute("date1", TimeUtils.format(d1, "dd.MM.yyyy"));

            List<Service> serviceList = new ModuleAndServiceManager(con).getServices(mid);

            // Address ranges are loaded once for cid and reused for every service, so each service
            // element lists the same addresses in the same order.
            AddressRangeManager man = new AddressRangeManager(con, mid);
            List<AddressRange> addrList = man.getContractAddressRange(cid);

            for (Service srv : serviceList)
            {
                Element service = createElement(rootNode, "service");

                // all is reset for each service and accumulates the per-address sums; for example,
                // ranges returning 120 and 30 give all=150.
                long all = 0;
                for (AddressRange ar : addrList)
                {
                    // The IDs are passed as strings because fillData splices them into IN lists; a
                    // single range 3 and service 7 give the filter sid in ( 7 ) AND aid IN ( 3 ).
                    long val = fillData(cid, ar.getID() + "", srv.getId() + "", d1);

                    all += val;

                    Element address = createElement(service, "address");
                    address.setAttribute("traffic", val + "");
                    address.setAttribute("value", String.valueOf(ar.getID()));
                    address.setAttribute("title", ar.toShortString());

                    service.appendChild(address);
                }

                service.setAttribute("all", all + "");
                service.setAttribute("title", srv.getTitle());
                service.setAttribute("value", String.valueOf(srv.getId()));

                rootNode.appendChild(service);
            }
        }
        catch (Exception ex)
        {
            // Any failure, including SQL errors thrown from fillData, is printed and swallowed,
            // leaving whatever elements were already appended to rootNode.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the summed amount for cid on the day of dt, restricted to the service IDs in sids
     * and, when aids is not empty, to the address IDs in aids. Both are comma-separated lists
     * inserted as text into the query.
     */
    private long fillData(int cid, String aids, String sids, Calendar dt) throws SQLException
    {
        long value = 0;
        // A null or empty service list becomes 0, so the sid clause still has a value between its
        // brackets.
        if (sids == null || "".equals(sids))
            sids = "0";

        // An empty address list is turned into null, which drops the aid clause entirely so every
        // address of the contract is summed.
        if (aids != null && "".equals(aids))
            aids = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        // Calendar.MONTH is zero-based, hence the +1 before building the table suffix.
        int month = dt.get(Calendar.MONTH) + 1;
        int date = dt.get(Calendar.DATE);
        int year = dt.get(Calendar.YEAR);

        // The month is zero-padded so the suffix is always six digits in yyyyMM form; month 3
        // gives 03, while month 11 stays 11.
        String mon = month < 10 ? "0" + month : month + "";

        String tableName = null;
        StringBuffer whereFilter = new StringBuffer();

        whereFilter.append(" AND sid in ( ");
        whereFilter.append(sids);
        whereFilter.append(" )");

        if (aids != null)
        {
            whereFilter.append(" AND aid IN ( ");
            whereFilter.append(aids);
            whereFilter.append(" ) ");
        }

        if (month > 0 && date > 0)
        {
            // Traffic is stored in one table per module and month; for example, mid=5 and month 7
            // give ipn_contract_data_5_yyyy07.
            tableName = new StringBuilder("ipn_contract_data_").append(mid).append("_").append(year).append(mon).toString();

            // A fresh calendar receives the year, month and day of dt and is bound to the dt=?
            // parameter after conversion to an SQL date.
            GregorianCalendar dayDate =  new GregorianCalendar();
            dayDate.set(Calendar.YEAR, year);
            dayDate.set(Calendar.MONTH, month-1);
            dayDate.set(Calendar.DATE, date);

            StringBuilder query = new StringBuilder();
            query.append("SELECT sum(amount) FROM ");
            query.append(tableName);
            query.append(" WHERE dt=? ");
            query.append(" AND cid="+cid);
            query.append(whereFilter.toString());

            // For a month with no table, value stays 0 instead of an SQL error being raised, so
            // days without collected data show zero traffic.
            if (ServerUtils.tableExists(con, tableName))
            {
                ps = con.prepareStatement(query.toString());
                try
                {
                    ps.setDate(1, TimeUtils.convertCalendarToSqlDate(dayDate));
                    rs = ps.executeQuery();
                    // sum() returns a single row; when no rows match, that sum is SQL NULL, which
                    // getLong reads as 0.
                    while (rs.next())
                        value = rs.getLong(1);
                    rs.close();
                }
                finally
                {
                    // The statement is closed in finally even when the query throws; the exception
                    // still propagates up to the catch in traffic.
                    ps.close();
                }
            }
        }

        return value;
    }
}
