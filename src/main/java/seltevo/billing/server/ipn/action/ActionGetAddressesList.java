/*
 * Lists the address ranges of cid that fall in a period selected by the year, month and day
 * parameters. Each range becomes a list item labelled with its source interface and given an ip
 * attribute. A file_template element is then added with the detail file template from the module
 * setup, the contract title and the login of the current user.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.admin.bean.User;
import seltevo.billing.server.admin.bean.UserManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.ipn.action.base.ActionBase;

import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;

@ActionConType(2)
public class ActionGetAddressesList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int year = getIntParameter("year", 0);
        int month = getIntParameter("month", 0);
        int day = getIntParameter("day", 0);

        Date dateFrom, dateTo;
        // The period follows the most specific nonzero part. Year 0 means no bounds, a year alone
        // means the whole year, year and month mean that month up to its end, and all three mean
        // one day. A day without a month is ignored because month==0 is checked first.
        if (year == 0)
        {
            dateFrom = dateTo = null;
        }
        else if (month == 0)
        {
            dateFrom = TimeUtils.convertStringToDate("01.01." + year);
            dateTo = TimeUtils.convertStringToDate("31.12." + year);
        }
        else if (day == 0)
        {
            dateFrom = TimeUtils.convertStringToDate("01." + month + "." + year);
            dateTo = TimeUtils.getEndMonth(dateFrom);
        }
        else
        {
            dateFrom = dateTo = TimeUtils.convertStringToDate(day + "." + month + "." + year);
        }

        final Element listAddr = createElement(rootNode, "listAddress");
        final AddressRangeManager man = new AddressRangeManager(con, mid);
        for (AddressRange ar : man.getContractAddressRange(cid, dateFrom, dateTo))
        {
            final Element adrEl = addListItem(listAddr, ar.getID(), ar.toString(man.getSourceIface(ar)));

            StringBuilder sb = new StringBuilder();
            sb.append(IPUtils.convertLongIpToString(ar.getAddr1()));
            // A range with equal ends is shown as one address; otherwise the two ends are joined
            // by a hyphen.
            if(ar.getAddr1() != ar.getAddr2())
            {
                sb.append("-");
                sb.append(IPUtils.convertLongIpToString(ar.getAddr2()));
            }

            adrEl.setAttribute("ip", sb.toString());
        }

        Element fileTemplateEl = createElement(rootNode, "file_template");
        fileTemplateEl.setAttribute("file_template", moduleSetup.get("file.detail.template", ""));

        // A missing contract or user gives an empty attribute rather than an error.
        Contract contract = new ContractManager(con).getContractById(cid);
        fileTemplateEl.setAttribute("contract_title", contract != null ? contract.getTitle() : "");

        User user = new UserManager(con).getUserByID(userID);
        fileTemplateEl.setAttribute("user_name", user != null ? user.getLogin() : "");
    }
}
