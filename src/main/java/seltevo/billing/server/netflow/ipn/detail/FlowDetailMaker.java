/*
 * Builds a traffic detail for one DetailCreateTask and mails it, leaving the report format to
 * subclasses. createDetail picks a RowSelector from the task's module, opens the hourly flow logs
 * for the hours that selector names, and calls sendDetail. sendDetail logs the task, builds the
 * mail body text and hands everything to the abstract sendDetailImpl. Subclasses use printToCsv to
 * write flows, sendDetailMail to deliver the result, and sendAlarm and getTempDirectory for
 * failures and scratch files.
 */
package seltevo.billing.server.netflow.ipn.detail;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.ipn.bean.DetailCreateTask;
import seltevo.billing.server.util.MailMsg;

import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.text.DateFormat;
import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.datalog.IPDataLogUtils;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public abstract class FlowDetailMaker
{
    private static final Logger logger = Logger.getLogger(FlowDetailMaker.class);

    /**
     * Every alarm from here shares one fixed key, and AlarmSender.needAlarmSend decides from that
     * key and the current time whether to send; the same timestamp is then passed to sendAlarm.
     */
    protected void sendAlarm(String subject, String text)
	{
		String key = "ipn.collector.detailmaker";
		long time = System.currentTimeMillis();
		if (AlarmSender.needAlarmSend(key, time, 0))
		{
			AlarmErrorMessage message = new AlarmErrorMessage(key, subject, text);
			AlarmSender.sendAlarm(message, time);
		}
	}
    
	/**
	 * Resolves temp/detail/<name> against the working directory and creates any missing parents;
	 * an alarm is raised if mkdirs fails.
	 */
	protected File getTempDirectory(ParameterMap setup, String name)
	{
		StringBuilder fileName = new StringBuilder();
		File dir = new File(new File("temp", "detail"), name);
		if (!dir.exists() && !dir.mkdirs())
		{
			sendAlarm("Ошибка создания директории", fileName.toString());
		}
		// The directory is checked again instead of trusting mkdirs, so a directory that exists
		// despite a failed mkdirs is still returned; otherwise the caller gets null.
		return dir.exists() ? dir : null;
	}

    /**
     * The logged time covers both reading the logs and sending the mail, because sendDetail does
     * both before returning.
     */
    public void createDetail(DefaultServerSetup setup, Connection con, DetailCreateTask task) throws Exception
    {
        String subject;
        RowSelector selector;

        // Module 1 means a dial-up session detail; any other module value is treated as an IPN
        // address-range detail.
        if (task.getModule() == 1)
        {
            subject = "Session traffic detail";
            selector = new DialUpRowSelector(task, setup);
        }
        else
        {
            subject = "IPN traffic detail";
            selector = new IPNRowSelector(task);
        }

        long startTime = System.currentTimeMillis();
        // The logs come from the directory under the "log.dir" setup key, for the task's source
        // and only the hours the selector returns.
        Iterable<IPHourlyDataLog> logs = IPDataLogUtils.newIPHourlyDataLogIterable(setup, "log.dir", task.getSourceId(),
                selector.getLogHours());

        logger.info(Utils.memoryStatus());

        sendDetail(setup, con, task, selector, logs, subject);

        logger.info(Utils.memoryStatus());

        long endCreateTime = System.currentTimeMillis();
        logger.info("Detail created and sended by " + (endCreateTime - startTime) + ", sending to " + task.getEmail());
    }

    /**
     * A session detail shows the login and the session start and end to the second. An IPN detail
     * shows the address range, then either a day range for a month period or a single hour. The
     * builder is returned unfinished so sendDetailImpl can append to it.
     */
    protected StringBuilder getMessageBody(DetailCreateTask task)
    {
        StringBuilder messageBody = new StringBuilder();
        if (task.getModule() == 1)
        {
            messageBody.append("Детализация сессии логина ");
            messageBody.append(task.getDialupLogin());
            messageBody.append(" с ");
            messageBody.append(TimeUtils.format(task.getSessionStart(), "dd.MM.yyyy HH:mm:ss"));
            messageBody.append(" по ");
            messageBody.append(TimeUtils.format(task.getSessionEnd(), "dd.MM.yyyy HH:mm:ss"));
            messageBody.append("\n");
        }
        else
        {
            messageBody.append("Детализация трафика адресов ");
            messageBody.append(IPUtils.convertLongIpToString(task.getIpnFromAddr()));
            messageBody.append("-");
            messageBody.append(IPUtils.convertLongIpToString(task.getIpnToAddr()));
            messageBody.append("\n");
            messageBody.append("За: ");
            if (task.isMonthPeriod())
            {
                messageBody.append(TimeUtils.format(task.getSessionStart(), "dd.MM.yyyy"));
                messageBody.append(" - ");
                messageBody.append(TimeUtils.format(task.getSessionEnd(), "dd.MM.yyyy"));
            }
            else
            {
                messageBody.append(TimeUtils.format(task.getIpnHour(), "dd.MM.yyyy HH"));
            }
            messageBody.append("\n");
        }
        return messageBody;
    }

    protected void sendDetail(DefaultServerSetup setup, Connection con, DetailCreateTask task, RowSelector selector,
            Iterable<IPHourlyDataLog> logs, String subject) throws Exception
    {
        if (task.getModule() == 1)
        {
            logger.info("Creating dialup session detail login " + task.getDialupLogin() + " from "
                    + TimeUtils.format(task.getSessionStart(), "dd.MM.yyyy HH:mm:ss"));
        }
        else
        {
            logger.info("Creating ipn detail range " + IPUtils.convertLongIpToString(task.getIpnFromAddr()) + "-"
                    + IPUtils.convertLongIpToString(task.getIpnToAddr()) + " from "
                    + TimeUtils.format(task.getIpnHour(), "dd.MM.yyyy HH:mm:ss"));
        }

        StringBuilder messageBody = getMessageBody(task);
        sendDetailImpl(setup, con, task, selector, logs, messageBody, subject);
    }

    /**
     * The attachment, when present, is added before the text part, so it becomes the first part of
     * the multipart.
     */
    protected void sendDetailMail(DefaultServerSetup setup, DetailCreateTask task, String subject, StringBuilder messageBody, MimeBodyPart attach)
            throws MessagingException
    {
        Multipart m = new MimeMultipart();

        if (attach != null)
        {
            m.addBodyPart(attach);
        }

        // The text part uses the "mail.encoding" setup value, or koi8-r when that key is not set.
        String encoding = setup.get("mail.encoding", "koi8-r");

        MimeBodyPart text = new MimeBodyPart();
        text.setText(messageBody.toString(), encoding);
        m.addBodyPart(text);

        logger.info("Detail sending to " + task.getEmail() + "; subject " + subject);

        MailMsg msg = new MailMsg(setup);
        msg.sendMessage(task.getEmail(), subject, m);
    }

    public void init(ParameterMap setup)
    {
    }

    /**
     * Receives the body from getMessageBody, ready to extend, and must produce the report and send
     * it, for example through sendDetailMail.
     */
    protected abstract void sendDetailImpl(DefaultServerSetup setup, Connection con, DetailCreateTask task, RowSelector selector,
            Iterable<IPHourlyDataLog> logs, StringBuilder messageBody, String subject) throws Exception;

    /**
     * Writes one flow as a single line with eight semicolon-separated fields: time, source
     * address, source port, destination address, destination port, octets, input interface and
     * output interface. No header is written and nothing is quoted.
     */
    protected final void printToCsv(PrintStream csvReport, Data flow, DateFormat dateFormat)
    {
        csvReport.append(TimeUtils.format(new Date(flow.getMilliseconds()), dateFormat));
        csvReport.append(";");
        csvReport.append(IPUtils.convertLongIpToString(flow.getSrcAddress()));
        csvReport.append(";");
        csvReport.print(flow.getSrcPort());
        csvReport.append(";");
        csvReport.append(IPUtils.convertLongIpToString(flow.getDstAddress()));
        csvReport.append(";");
        csvReport.print(flow.getDstPort());
        csvReport.append(";");
        csvReport.print(flow.getOctets());
        csvReport.append(";");
        csvReport.print(flow.getInputInterface());
        csvReport.append(";");
        csvReport.print(flow.getOutputInterface());
        csvReport.append("\n");
    }

}
