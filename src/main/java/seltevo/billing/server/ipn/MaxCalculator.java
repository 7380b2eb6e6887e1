/*
 * Supplies the parts of the maximum-traffic calculation that are specific to the "ipn" module: the
 * module name, the largest per-service traffic sum for a contract over a period, and the
 * initialization request sent to the tariff tree. getMaxServiceAmount reads from the monthly
 * contract data table chosen by startMonth and mid. initTree then hands a service and amount to
 * the tree with action "init".
 */
package seltevo.billing.server.ipn;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.MaxTrafficCalculator;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Period;

/**
 * класс расчёта максимальных трафиков
 */
public class MaxCalculator extends MaxTrafficCalculator
{
    protected String getModule()
    { return "ipn"; }

    protected long getMaxServiceAmount(int cid, Period period, String sids)
    {
        long result = 0;

        // The slave connection is returned through closeConnection in finally. Any exception is
        // only logged, so the method returns 0 or the largest sum found so far.
        Connection conSlave = setup.getDBSlaveConnectionFromPool();

        try
        {
            String tableName = ServerUtils.getModuleMonthTableName("ipn_contract_data",
                startMonth.getTime(), mid);

            // A month that has no table yields 0 without running a query.
            if (ServerUtils.tableExists(conSlave, tableName))
            {
                StringBuffer query = new StringBuffer(50);
                query.append("SELECT sid, SUM(amount) FROM ");
                query.append(tableName);
                query.append(" WHERE cid=? AND sid IN ( ");
                // sids is inserted verbatim, so it must already be a comma-separated list of
                // service ids. A null date leaves that side of the period open.
                query.append(sids).append(")");
                if (period.getFromDate()!=null)
                {
                    query.append(" AND dt>=");
                    query.append("'");
                    query.append(TimeUtils.formatSQLDate( period.getFromDate()));
                    query.append("'");
                }

                if (period.getToDate()!=null)
                {
                    query.append(" AND dt<=");
                    query.append("'");
                    query.append(TimeUtils.formatSQLDate( period.getToDate()));
                    query.append("'");
                }
                query.append(" GROUP BY sid");

                PreparedStatement ps = conSlave.prepareStatement(query.toString());
                ps.setInt(1, cid);

                ResultSet rs = ps.executeQuery();

                // Keeps the largest per-service sum: sums of 500 for sid 1 and 800 for sid 2 give
                // 800.
                while (rs.next())
                    if (rs.getLong(2) > result)
                        result = rs.getLong(2);

                ps.close();
            }
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        finally
        {
            ServerUtils.closeConnection(new Connection[] { conSlave });
        }

        return result;
    }

    protected void initTree(TariffModuleTree tree, int cid, Calendar time, int maxService, long maxTraf)
    {
        TariffRequest request = new TariffRequest();
        request.setRequestParam("cid", cid);
        request.setRequestParam("time", time);
        request.setRequestParam("sid", maxService);
        request.setRequestParam("amount", maxTraf);
        request.setRequestParam("action", "init");

        tree.processRequest(request);
    }
}
