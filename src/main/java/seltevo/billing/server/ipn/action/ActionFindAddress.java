/*
 * Answers an address search as a paged table. With a non-blank ifaces parameter, it lists the
 * current address ranges matching those interfaces. Otherwise, when an address or a comment is
 * given, it lists the ranges matching address, port, mask, period and comment. Each match becomes
 * a record element with source, iface, cid, contract title, IP and port ranges, period and
 * comment. The table always gets recordCount, pageCount and pageIndex from the shared Page. With
 * list=1, the active sources of mid are also appended, and all lookups go through conSlave.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.ipn.action.base.ActionBase;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

@ActionConType(2)
public class ActionFindAddress extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // mid is read here from the request into a local variable, defaulting to -1, and is the
        // value used for the source query and the manager.
        int mid = getIntParameter("mid", -1);
        // -1 means no address was given; the else branch searches only when addr is above -1 or
        // comment is not blank.
        long addr = getLongParameter("addr", -1);
        String ifaces = getParameter("ifaces");
        int sourceList = getIntParameter("list", 0);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // The same Page object is passed to the range manager and is later read for the paging
        // attributes of the table.
        Page page = getPage();
        String comment = getParameter("comment");

        // запрос списка источников
        if (sourceList == 1)
        {
            // A source qualifies when now() lies within its date1 and date2 bounds, a null bound
            // counting as open; the results are ordered by title.
            String query = new StringBuilder("SELECT id, title FROM source WHERE mid=").append(mid)
                                                                                        .append(" AND ")
                                                                                        .append( "( isNull(date1) OR date1<=now() ) AND ")
                                                                                        .append("( isNull(date2) OR date2>=now() ) ORDER BY title").toString();
           buildList(rootNode, query);
        }

        ContractManager cm = new ContractManager(conSlave);
        AddressRangeManager arm = new AddressRangeManager(conSlave, mid);

        // ifaces takes priority: when it is set, addr, comment and the other search parameters are
        // ignored.
        if (Utils.notBlankString(ifaces))
        {
            // The search is made as of the current moment, with the ifaces text and the page.
            List<AddressRange> addressList = arm.getAddressRangeListCidSort(new GregorianCalendar(), ifaces, page);

            for (AddressRange ar : addressList)
            {
                // getSources holds the source and the interface joined by %; for example, 3%12
                // gives source 3 and iface 12.
                String[] source_iface = ar.getSources().split("%");
                Contract contract = cm.getContractByID(ar.getContractID());

                Element element = createElement(data, "record");

                element.setAttribute("source", source_iface[0]);
                element.setAttribute("iface", source_iface[1]);
                element.setAttribute("cid", String.valueOf(ar.getContractID()));
                // A contract that cannot be found is shown as " - " instead of a title.
                element.setAttribute("con_title", contract != null ? contract.getTitle() : " - ");
                element.setAttribute("ip_range", diapazonIP(ar.getAddr1(), ar.getAddr2()));
                element.setAttribute("port_range", new StringBuilder(String.valueOf(ar.getPort1())).append(" - ")
                                                                                                   .append(ar.getPort2()).toString());
                element.setAttribute("period", TimeUtils.formatPeriod(ar.getDate1(), ar.getDate2()));
                element.setAttribute("comment", ar.getComment());
            }
        }
        else
        {
            // Without an address or a comment, no search runs and the data element stays empty,
            // though the paging attributes are still written below.
            if (addr > -1l || Utils.notBlankString(comment))
            {
                // mask and port default to -1 when absent and are passed to the manager as they
                // are.
                int mask = getIntParameter("mask", -1);
                int port = getIntParameter("port", -1);

                // getDateParameter falls back to null when a date is absent, before the conversion
                // to a calendar.
                Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1", null));
                Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2", null));

                List<AddressRange> addressList = arm.getAddressRangeList(addr, port, mask, date1, date2, comment, page);

                for (AddressRange ar : addressList)
                {
                    String[] source_iface = ar.getSources().split("%");
                    Element element = createElement(data, "record");

                    Contract contract = cm.getContractByID(ar.getContractID());

                    element.setAttribute("source", source_iface[0]);
                    element.setAttribute("iface", source_iface[1]);
                    element.setAttribute("cid", String.valueOf(ar.getContractID()));
                    element.setAttribute("con_title", contract != null ? contract.getTitle() : " - ");
                    element.setAttribute("ip_range", diapazonIP(ar.getAddr1(), ar.getAddr2()));
                    element.setAttribute("port_range", new StringBuilder(String.valueOf(ar.getPort1())).append(" - ")
                                                                                                       .append(ar.getPort2()).toString());
                    element.setAttribute("period", TimeUtils.formatPeriod(ar.getDate1(), ar.getDate2()));
                    element.setAttribute("comment", ar.getComment());
                }
            }
        }

        // The paging attributes are written after both branches, so the client receives them on
        // every path, including when no search ran.
        table.setAttribute("recordCount", String.valueOf(page.getRecordCount()));
        table.setAttribute("pageCount", String.valueOf(page.getPageCount()));
        table.setAttribute("pageIndex", String.valueOf(page.getPageIndex()));
    }
}
