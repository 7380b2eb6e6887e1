/*
 * Accumulates traffic amounts per service for one contract's address, source and interface. On
 * calculate it prices them through the contract's realtime tariff trees and adds the cost to the
 * current month's contract_account rows. SessionManager.addSession attaches the contract and
 * service ranges, and SessionChecker calls calculate periodically.
 */
package seltevo.billing.server.netflow.ipn.realtime;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.CostSum;
import seltevo.billing.server.contract.bean.ServiceCostCache;
import seltevo.billing.server.netflow.ipn.NetFlowSetup;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * realtime netflow session to count traffic for user 
 */
public class RealTimeSession {
	
    /**
     * Maps a service id to the total amount added for it.
     */
    Map<Integer, Long> amountMap = new HashMap<Integer, Long>();
    /**
     * Null until the first addAmount.
     */
    private Date lastUpdateDate = null;
    private int cid = 0;
    private long ip = 0;
    private int sourceId = 0;
    private int iface = 0;
    private Contract contract = null;
    private List<IPNServiceRange> ranges = null;
    private NetFlowSetup setup;

    public List<IPNServiceRange> getRanges() {
        return ranges;
    }

    public void setRanges(List<IPNServiceRange> ranges) {
        this.ranges = ranges;
    }

    /**
     * The identity fields cid, ip, sourceId and iface are fixed here; contract and ranges are set
     * later.
     */
    public RealTimeSession(int cid, long ip, int sourceId, int iface, NetFlowSetup setup) {
        this.cid = cid;
        this.ip = ip;
        this.sourceId = sourceId;
        this.iface = iface;
        this.setup = setup;
    }

    /**
     * Adds to the service's running total, e.g. addAmount(5, 100) then addAmount(5, 50) leaves 150
     * under 5, and stamps lastUpdateDate.
     */
    public void addAmount(int serviceId, long amount) {
        Long oldAmount = amountMap.get(serviceId);
        if (oldAmount != null) {
            oldAmount += amount;            
        } else {
            oldAmount = amount;            
        }
        amountMap.put(serviceId, oldAmount);
        lastUpdateDate = new Date();
    }

    /**
     * 
     * посчитать сумму всех собранных пакетов для пользователя с помощью тарифного плана и 
     * записать сумму по сервисам в contract_account
     */
    public void calculate() {
        ServiceCostCache cache = new ServiceCostCache();
        // getContract() must be non-null here, otherwise this throws NullPointerException. A null
        // tree set skips pricing, and the write step then runs with an empty cache.
        TariffTreeSet tts = getContract().getTts();

        for (Map.Entry<Integer, Long> entry : amountMap.entrySet()) {
            int sid = entry.getKey();
            long amount = entry.getValue();
            // The current time is used for each service; it selects both the tariff trees and the
            // matching ranges.
            Calendar time = new GregorianCalendar();
            if (tts != null) {
                List<TariffModuleTree> treeList = tts.getTreeList(time);
                if (treeList != null && treeList.size() > 0) {
                    boolean accepted = false;
                    TariffRequest req = null;
                    // Trees are tried in list order, and the loop stops at the first one that
                    // accepts the request.
                    for (TariffModuleTree tree : treeList) {
                        req = new TariffRequest();

                        // part
                        if (ranges != null) {
                            for (IPNServiceRange range : ranges) {
                                // If several ranges of this service cover the current time, the
                                // last one sets part; e.g. 10 days of a 30-day month gives 10/30 =
                                // 0.333.
                                if (range.serviceId == sid && TimeUtils.dateInRange(time, range.fromDate, range.toDate)) {
                                    req.setRequestParam("part", Float.valueOf((float) range.days / range.daysInMonth));
                                }
                            }

                        }
                        req.setRequestParam("cid", Integer.valueOf(cid));
                        req.setRequestParam("time", time);
                        req.setRequestParam("sid", Integer.valueOf(sid));
                        req.setRequestParam("amount", Long.valueOf(amount));
                        req.setRequestParam("action", "calculate");
                        // The tree reads the parameters set above; acceptance and the cost values
                        // come back as response parameters.
                        tree.processRequest(req);
                        if (req.wasAccepted()) {
                            accepted = true;
                            // оценим запрос
                            Float costAmount = (Float) req.getResponseParam("costAmount");
                            Float cost = (Float) req.getResponseParam("cost");
                            Long divisor = (Long) req.getResponseParam("divisor");
                            // использование costAmount имеет приоритет над параметрами расчета суммы через тариф
                            double recordCost = -1;
                            // The -1 start value remains when there is neither a costAmount nor a
                            // cost with a positive divisor; e.g. cost 2.0, amount 3000, divisor
                            // 1000 gives 2.0*3000/1000 = 6.0.
                            if (costAmount != null) {
                                recordCost = costAmount.floatValue();
                            } else if (cost != null && divisor != null && divisor > 0) {
                                recordCost = cost * amount / divisor;
                            }
                            // Negative results, including the -1 marker, are not recorded.
                            if (recordCost >= 0) {
                                CostSum am = new CostSum(cid, sid, BigDecimal.valueOf(recordCost));
                                cache.addAmount(am);
                            }
                        }
                        if (accepted) {
                            break;
                        }
                    }
                }
            }
        }
        // write cache
        Connection con = null;
        try {
            // A pooled connection is taken only for the write step and released in finally.
            con = setup.getDBConnectionFromPool();
            Calendar date = new GregorianCalendar();
            PreparedStatement psUpdateContractAccount = null;
            String query = "UPDATE contract_account SET summa = summa + ? WHERE yy = ? AND mm = ? AND cid= ? AND sid = ? ";
            psUpdateContractAccount = con.prepareStatement(query);
            // Year and month are fixed once for all rows; Calendar months count from 0, so March,
            // held as 2, is written as 3.
            psUpdateContractAccount.setInt(2, date.get(GregorianCalendar.YEAR));
            psUpdateContractAccount.setInt(3, date.get(GregorianCalendar.MONTH) + 1);

            PreparedStatement psInsertContractAccount = null;
            query = "INSERT INTO contract_account ( yy, mm, cid, sid, summa ) VALUES ( ?, ?, ?, ?, ? )";
            psInsertContractAccount = con.prepareStatement(query);
            psInsertContractAccount.setInt(1, date.get(GregorianCalendar.YEAR));
            psInsertContractAccount.setInt(2, date.get(GregorianCalendar.MONTH) + 1);
            for (CostSum am : cache.getAmounts()) {
                psUpdateContractAccount.setBigDecimal(1, am.cost);
                psUpdateContractAccount.setInt(4, am.cid);
                psUpdateContractAccount.setInt(5, am.sid);

                // Update-then-insert: if no row exists yet for this cid, service, year and month,
                // zero rows change, and a new row is inserted with the cost as its starting sum.
                int results = psUpdateContractAccount.executeUpdate();
                if (results == 0) {
                    // updating nothing..
                    psInsertContractAccount.setInt(3, am.cid);
                    psInsertContractAccount.setInt(4, am.sid);
                    psInsertContractAccount.setBigDecimal(5, am.cost);
                    psInsertContractAccount.executeUpdate();
                }

            }
            // write accounting
            BalanceUtils bu = new BalanceUtils(con);
            // After all rows are written, the contract balance is recomputed from its accounts for
            // the current date.
            bu.setBalanceFromAccount(cid, date);            
        } catch (Exception e) {
            // Errors are printed, not rethrown, so calculate returns normally to its caller.
            e.printStackTrace();
        } finally {
            ServerUtils.closeConnection(con);
        }

    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public int getCid() {
        return cid;
    }

    public long getIp() {
        return ip;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getIface() {
        return iface;
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract( Contract contract ) {
        this.contract = contract;
    }
}
