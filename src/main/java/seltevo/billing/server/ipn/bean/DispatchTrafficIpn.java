/*
 * Sends one contract's scheduled traffic report by mail. send first checks needSend and the
 * day-of-week mask, then fills an XML document with the previous day's traffic through
 * ActionDispathTrafficIpn. It renders that document to HTML with the XSLT named by the root's
 * "xslt" attribute and mails the result. The mask is kept as the "dw" dispatch parameter and is
 * also written by addInfo. Errors are printed and swallowed, and the pooled connection and the
 * action are released in finally blocks.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.MaskUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.action.ActionDispathTrafficIpn;
import seltevo.billing.server.mail.bean.UserDispatch;
import seltevo.billing.server.util.MailMsg;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class DispatchTrafficIpn
        extends UserDispatch
{

    public DispatchTrafficIpn()
    {
        super();
    }

    /**
     * Установить дни недели, по которым отправляется рассылка.
     */
    public void setDaysOfWeek(long days)
    {
        setParam("dw", String.valueOf(days));
    }

    /**
     * Получить дни недели, по которым отправляется рассылка.
     */
    public long getDaysOfWeek()
    {
        // Reads back the number stored by setDaysOfWeek, with 0 as the fallback passed to
        // Utils.parseLong.
        return Utils.parseLong(getParam("dw", "1-7"), 0);
    }

    @Override
    public void addInfo(Element elem)
    {
        super.addInfo(elem);
        // The numeric mask is written out as text by MaskUtils over the range 1 to 7.
        elem.setAttribute("dw", new MaskUtils(1, 7).longToString(getDaysOfWeek()));
    }

    public void send(Logger log, Setup setup, Calendar time)
    {
        Connection con = null;

        try
        {
            boolean send = true;
            con = setup.getDBConnectionFromPool();

            // Both checks must pass: the superclass's needSend and then the weekday mask, which
            // goes in as the third argument of checkMasks.
            send = send && needSend(log, setup, time);

            long dw = getDaysOfWeek();
            send &= TimeUtils.checkMasks(time, 0, (int)dw, 0, 0);

            if (send)
            {
                MailMsg msg = new MailMsg(setup);

                Document doc = XMLUtils.newDocument();
                Element rootNode = doc.createElement("data");
                doc.appendChild(rootNode);

                // Despite its name, startMonth ends up as the day before time: 15 May gives 14
                // May, 1 March gives the last day of February, and 1 January gives 31 December of
                // the previous year.
                Calendar startMonth = (Calendar)time.clone();
                if (startMonth.get(Calendar.DAY_OF_MONTH) == 1)
                {
                    if (startMonth.get(Calendar.MONTH) == Calendar.JANUARY)
                    {
                        startMonth.set(Calendar.MONTH, Calendar.DECEMBER);
                        startMonth.set(Calendar.YEAR, startMonth.get(Calendar.YEAR) - 1);
                    }
                    else
                        startMonth.set(Calendar.MONTH, startMonth.get(Calendar.MONTH) - 1);
                    startMonth.set(Calendar.DAY_OF_MONTH, startMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
                }
                else
                    startMonth.set(Calendar.DAY_OF_MONTH, startMonth.get(Calendar.DAY_OF_MONTH) - 1);

                ActionDispathTrafficIpn action = new ActionDispathTrafficIpn();
                try
                {
                    action.init(setup, rootNode, getContractID(), dispatchReference.getModule(), dispatchReference.getModuleID());
                    action.traffic(startMonth);

                    String xsltPath = setup.getFolderPathParam("server.xslt", "http://127.0.0.1:8080/bgbilling/xsl/");
                    // The action is expected to set the "xslt" attribute on the root. If it is
                    // empty, only an error line is printed and no mail is sent.
                    String xsltName = rootNode.getAttribute("xslt");
                    if (xsltName.length() == 0)
                        System.err.println("DispatchTrafficIpn: XSLT name not found!!!");
                    else
                    {
                        String xslt = xsltPath + xsltName;
                        StringWriter sw = new StringWriter();
                        XMLUtils.xmlToHtml(doc, xslt, sw, setup.get("mail.encoding", "KOI8-R"));
                        sendMessage(msg, sw.toString());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // The action is freed in finally so that it is released even when building,
                    // rendering or sending fails.
                    action.freeConnection();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection(new Connection[] {
                con
            });
        }
    }
}
