/*
 * Reports whether editing or deleting a service link would touch a closed period, returning a
 * message in the check attribute. When date checking is disabled for this action, check stays
 * null. For an edit, each boundary that differs from the stored link is checked at both its old
 * and its new value. For a delete, only date1 is checked.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.ServiceLink;
import seltevo.billing.server.ipn.bean.ServiceLinkManager;

import java.sql.SQLException;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Действие, проверяющее возникновение пересечения периода привязки услуги с закрытым периодом
 * перед его удалением или изменением.
 *
 */
public class ActionCheckServiceLink
        extends ActionBase
{
    @Override
    public void doAction()
            throws SQLException, BGException
    {
        String check = null;

        if (isDateCheckingEnabled("ActionCheckServiceLink"))
        {
            int id = getIntParameter("id", -1);
            Date date1 = getDateParameter("date1", null);
            Date date2 = getDateParameter("date2", null);
            // Any value other than -1 means the link is being deleted.
            int delete = getIntParameter("delete", -1);

            if (delete == -1)
            {
                ServiceLinkManager slm = new ServiceLinkManager(con, mid);
                ServiceLink link = slm.getServiceLink(id);

                Date oldDate1 = null;
                Date oldDate2 = null;

                if (link != null)
                {
                    // Stored boundaries are Calendars and are converted for comparison; with no
                    // stored link both old dates stay null.
                    oldDate1 = link.getDate1() != null ? link.getDate1().getTime() : null;
                    oldDate2 = link.getDate2() != null ? link.getDate2().getTime() : null;
                }

                if (!TimeUtils.dateEqual(oldDate1, date1))
                {
                    if (!checkDatesByClosedDate(null, oldDate1))
                        check = "Левая граница периода лежит в закрытом периоде - ее изменение невозможно!";

                    // Checks run in order and overwrite check, so the last failing condition's
                    // message is the one returned.
                    if (!checkDatesByClosedDate(null, date1))
                        check = "Новое значение левой границы периода попадает в закрытый период - изменение невозможно!";
                }

                if (!TimeUtils.dateEqual(oldDate2, date2))
                {
                    if (!checkDatesByClosedDate(null, oldDate2))
                        check = "Правая граница периода лежит в закрытом периоде - ее изменение невозможно!";

                    if (!checkDatesByClosedDate(null, date2))
                        check = "Новое значение правой границы периода попадает в закрытый период - изменение невозможно!";
                }
            }
            else
            {
                if (!checkDatesByClosedDate(null, date1))
                    check = "Дата пересекает закрытый период - удаление невозможно!";
            }
        }

        Element checkEl = createElement(rootNode, "check");
        // check is null when every applicable test passed.
        checkEl.setAttribute("check", check);
    }
}
