/*
 * Builds a traffic statistics report for contract cid and streams it to the response as a filled
 * Jasper report. ClientStatManager supplies a sorted map of keys to byte counts. Each entry
 * becomes a row with colX and colY, scaled by unit. The report parameters carry the total, the
 * axis labels, the period, and the titles of the selected services and address ranges. The sid and
 * aid strings are used twice: as filters for fillData, and, split on commas, to choose which
 * services and ranges are named.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGDecimalFormat;
import seltevo.billing.common.BGException;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.admin.reports.BGMapCollectionDataSource;
import seltevo.billing.server.admin.reports.BGReportTemplate;
import seltevo.billing.server.ipn.Module;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.ClientStatManager;
import seltevo.billing.server.service.bean.ModuleAndServiceManager;
import seltevo.billing.server.service.bean.Service;

import java.io.OutputStream;
import java.net.URL;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperReport;

import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRange;
import ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager;

/**
 * Генерация данных для jasper отчета статистики трафика.
 */
@ActionConType(2)
public class ActionGetJasperStatData
    extends ActionBase
{

    /**
     * The same format serves the row values and the total; it keeps at most two fraction digits,
     * so figures are rounded.
     */
    final DecimalFormat format = new BGDecimalFormat("###,###,###,###.##");

    public void doAction()
        throws SQLException, BGException
    {

        String sid = getParameter("sid");
        String aid = getParameter("aid");
        int year = getIntParameter("year", 0);
        int day = getIntParameter("day", 0);
        int month = getIntParameter("month", 0);
        // This divisor is applied to every byte count and defaults to 1048576. Only 1, 1024,
        // 1048576 and 1073741824 get a unit label in the switch below; any other value leaves the
        // label empty.
        int unit = getIntParameter("unit", 1048576);

        ClientStatManager manager = new ClientStatManager(con, mid);

        // fillData must run before getStatData, which returns the series that fillData loaded.
        manager.fillData(cid, aid, sid, year, month, day);

        SortedMap<Integer, Long> values = manager.getStatData();

        Collection<Map<String, Object>> dataSource = new ArrayList<Map<String, Object>>(50);

        Long sum = Long.valueOf(0);

        for (Map.Entry<Integer, Long> entry : values.entrySet())
        {
            HashMap<String, Object> row = new HashMap<String, Object>();
            row.put("colX", entry.getKey().toString());

            // With the default unit, 3145728 bytes gives 3.0, formatted as "3". Spaces are
            // stripped so that Double.valueOf can parse the text. The sum keeps raw bytes, so it
            // is scaled only once, below.
            String str = format.format((double) entry.getValue() / unit);
            str = str.replaceAll(" ", "");
            row.put("colY", Double.valueOf(str));
            sum += entry.getValue();
            dataSource.add(row);
        }

        // расчет суммарной величины трафика

        HashMap<String, Object> params = new HashMap<String, Object>();
        String totalString = format.format((double) sum / unit);

        String unitStr = "";
        switch (unit)
        {
            case 1:
                unitStr = "\u0431\u0430\u0439\u0442";
                break;
            case 1024:
                unitStr = "K\u0431";
                break;
            case 1048576:
                unitStr = "\u041c\u0431";
                break;
            case 1073741824:
                unitStr = "\u0413\u0431";
                break;
        }
        totalString += unitStr;

        params.put("sum", totalString);
        String labelX = "";

        // расчет шага
        String period = "";

        // The X label and the period format depend on which date parts are set: day and month give
        // one day, month alone gives a month, and neither gives a year. A day without a month
        // matches no branch and leaves both empty.
        if (month > 0 && day > 0)
        {
            labelX = "\u0447\u0430\u0441\u044b";
            // GregorianCalendar months are zero-based, hence month - 1; month 3 becomes index 2.
            Calendar cal = new GregorianCalendar(year, month - 1, day);
            period = TimeUtils.format(cal, "dd.MM.yyyy");
        }
        else if (month > 0 && day == 0)
        {
            labelX = "\u0434\u043d\u0438";
            Calendar cal = new GregorianCalendar(year, month - 1, 1);
            period = TimeUtils.format(cal, "MM.yyyy");
        }
        else if (month == 0 && day == 0)
        {
            labelX = "\u043c\u0435\u0441\u044f\u0446\u044b";
            Calendar cal = new GregorianCalendar(year, 0, 1);
            period = TimeUtils.format(cal, "yyyy \u0433");
        }

        params.put("labelX", labelX);
        params.put("labelY", unitStr);
        params.put("period", period);

        // Выбранные услуги

        ModuleAndServiceManager msu = new ModuleAndServiceManager(con);
        List<Service> services = msu.getServices(mid);

        String serviceString = "";

        Set<String> selectedSids = new HashSet<String>();
        // Without a sid parameter the set stays empty, so no service title is listed.
        if (sid != null)
            getSetFromString(sid, selectedSids);

        for (Iterator<Service> it = services.iterator(); it.hasNext();)
        {
            Service srv = it.next();

            if (!selectedSids.contains(String.valueOf(srv.getId())))
                continue;

            serviceString += srv.getTitle();
            if (it.hasNext())
                serviceString += ";";
        }

        params.put("services", serviceString);

        // адреса

        Set<String> selectedAdrs = new HashSet<String>();
        if (aid != null)
            getSetFromString(aid, selectedAdrs);

        AddressRangeManager man = new AddressRangeManager(con, mid);
        List<AddressRange> addrList = man.getContractAddressRange(cid);

        String adressString = "";

        for (Iterator<AddressRange> it1 = addrList.iterator(); it1.hasNext();)
        {
            AddressRange ar = it1.next();

            // Only ranges whose id appears in the comma-separated aid list are named.
            if (!selectedAdrs.contains(String.valueOf(ar.getID())))
                continue;

            // Each range is rendered by AddressRange.toString, with its source interface looked up
            // through the same manager.
            adressString += ar.toString(man.getSourceIface(ar));
            if (it1.hasNext())
                adressString += ";";
        }

        params.put("adresses", adressString);

        // The template is resolved relative to the Module class and turned into a JasperReport by
        // BGReportTemplate using the module setup.
        URL url = Module.class.getResource("templates/template_stat.xml");

        JasperReport report = BGReportTemplate.getJasperReport(setup, url);

        try
        {
            // The filled report goes straight to the response stream; rootNode is not used here.
            OutputStream out = getResponseOut();

            // Any failure while filling the report is passed on to the caller.
            JasperFillManager.fillReportToStream(report, out, params, new BGMapCollectionDataSource(dataSource));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new BGException(ex);
        }
    }

    /**
     * Splits a comma-separated list and adds each trimmed piece to result, so "1, 2" adds "1" and
     * "2". Duplicates collapse in the set.
     */
    private void getSetFromString(String sid, Set<String> result)
    {
        String[] sidArray = sid.split(",");

        for (String s : sidArray)
            result.add(s.trim());
    }

}
