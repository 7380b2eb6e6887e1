/*
 * Keeps the status of each contract in a per-module table and logs status changes in a per-module
 * log table, both named from the module id. getContractStatus reads the stored status or falls
 * back to a default from the module setup. changeStatus reads the old status and passes the new
 * status to a GateWorker for each of the contract's gate rules, logging each outcome, or writes
 * one server log row when gates are skipped. Only after that does it store the new status through
 * createStatus. The log search fills a caller's SearchResult page by page, and statusToString
 * turns a code into a Russian label.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.GateWorker;
import seltevo.billing.server.model.SearchResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class IPNContractStatusManager
{
    private Connection con;
    private int mid;
    private ModuleSetup moduleSetup = null;
    
    public IPNContractStatusManager(Connection con, int mid, ModuleSetup moduleSetup)
    {
        super();
        this.con = con;
        this.mid = mid;
        this.moduleSetup  = moduleSetup;
    }
    
    /**
     * Получение статуса договора.
     * Если ещё нет записи о статусе договора, возвращается статус по умолчанию (@see #getDefaultContractStatus)
     * @param contractId код договора
     * @return статус договора
     */
    public int getContractStatus(int contractId)
    {
        // Seeded with the default so a contract with no status row, or a failed query, reports the
        // default instead of an error.
        int status = getDefaultContractStatus();
        
        try
        {
            ResultSet rs = null;
            PreparedStatement ps = null;
            
            StringBuilder query = new StringBuilder();
            query.append("SELECT status FROM ipn_contract_status_");
            query.append(mid);
            query.append(" WHERE cid=?");
            ps = con.prepareStatement(query.toString());
            ps.setInt(1, contractId);
            rs = ps.executeQuery();
            
            if (rs.next())
                status = rs.getInt(1);
            
            rs.close();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return status;
    }
    
    public int getDefaultContractStatus()
    {
        // Reads default.contract.status from the module setup, passing 0 as the fallback value; 0
        // is the code statusToString shows as open.
        return moduleSetup.getInt("default.contract.status", 0);
    }
    
    /**
     * Существует или нет статус для договора с кодом contractId
     * @param contractId код договора
     * @return true - существует, false - не существует
     */
    @Deprecated
    public boolean statusExists(int contractId)
    {
        boolean result = false;
        
        try
        {
            ResultSet rs = null;
            PreparedStatement ps = null;
            
            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(status) FROM ipn_contract_status_");
            query.append(mid);
            query.append(" WHERE cid=?");
            ps = con.prepareStatement(query.toString());
            ps.setInt(1, contractId);
            rs = ps.executeQuery();
            
            // COUNT always yields one row, so the result is true only when at least one status row
            // exists for the contract.
            if (rs.next())
                result = rs.getInt(1) > 0;
            
            rs.close();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Изменить статус договора.
     * @param cid код договора
     * @param status_new новый статус договора
     * @param userID код пользователя
     * @param updateManad обновить статусы на шлюзах
     * @return старый статус договора
     */
    public int changeStatus(int cid, int status_new, int userID, boolean updateManad)
    {
        // Replaced by the status read before the change, which is what the method returns.
        // Set back to -1 when the change is not stored.
        int status = -1;
        String query = null;
        PreparedStatement ps = null;
        
        try
        {
            // Read before anything is written, so the value returned is the status in force before
            // this call.
            status = getContractStatus(cid);
            
            GateManager gm = new GateManager(con, mid);
            UserGateRuleManager ugrm = new UserGateRuleManager(con, mid);
            GateTypeManager gateTypeManager = new GateTypeManager(con, mid);
            RuleTypeManager ruleTypeManager = new RuleTypeManager(con, mid);
            // The gate loop below makes one pass per rule returned here; with no rules and
            // updateManad set, no log row is written but the new status is still stored.
            List<UserGateRule> userRules = ugrm.getUserGateRules(cid);
            
            query = new StringBuilder("INSERT INTO ipn_contract_status_log_")
                    .append(mid)
                    .append("( dt, cid, action, uid, comment ) ")
                    .append("VALUES ( now(), ?, ?, ?, ? )")
                    .toString();
            
            // Prepared once and reused: contract, new status and user stay bound, and only the
            // comment in the fourth placeholder changes, so each executeUpdate adds one log row.
            ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, status_new);
            ps.setInt(3, userID);
            
            // Loaded even when gates are skipped; it is keyed by gate type id and is also handed
            // to each worker.
            Map<Integer,GateType> gateTypeMap = gateTypeManager.getTypeMap();
            
            if(updateManad)
            {
                Map<Integer, RuleType> ruleTypeMap = ruleTypeManager.getTypeMap();
                
                for(UserGateRule rule:userRules)
                {
                    // A rule whose gate cannot be found gets an error log row and is skipped, and
                    // the remaining rules still run.
                    Gate gate = gm.getGateByID(rule.getGateID());
                    if (gate == null)
                    {
                        ps.setString(4, "Ошибка!!! Не найден шлюз для правила " + rule.getID());
                        ps.executeUpdate();
                        continue;
                    }
                    
                    GateType gateType = gateTypeMap.get(gate.getTypeId());
                    // The worker class is taken from the gate type's getGateManager value; a null
                    // result is logged as an error and the rule skipped.
                    GateWorker gateWorker = (GateWorker) Utils.newInstance(gateType.getGateManager(), GateWorker.class);
                    
                    if (gateWorker == null) // Не установлен класс для данного firewall
                    {
                        ps.setString(4, "Ошибка!!! Не установлен менеджер файрвола для шлюза");
                        ps.executeUpdate();
                        continue;
                    }
                    
                    // Получаем тип правила
                    RuleType ruleType = ruleTypeMap.get(rule.getRuleTypeId());

                    // Получаем тип шлюза
                    gate.setGateType(gateType);
                    
                    // Получаем родительские шлюзы
                    Gate g = gate;
                    // Loads each parent by id, links it to its child and gives it its gate type,
                    // stopping at a gate whose parent id is zero or less; a gate with parent 5,
                    // whose own parent id is 0, ends as a chain of two.
                    while (g.getParentId() > 0)
                    {
                       Gate parentGate = gm.getGateByID(g.getParentId());
                       g.setParent(parentGate);
                       g = parentGate;
                       g.setGateType(gateTypeMap.get(g.getTypeId()));
                    }
                    
                    // The worker is set up, handed the status change and started; join below
                    // blocks until it finishes, so gates are handled one after another and its
                    // errors are read only once it is done.
                    gateWorker.init(gate, ruleTypeMap, gateTypeMap, mid);
                    gateWorker.addUserStatus(cid, status_new, ruleType, gateType, rule, mid);
                    gateWorker.start();
                    
                    String gateErrors = "";
                    gateWorker.join();
                    gateErrors += gateWorker.getGateErrors();
                    
                    // Any non-blank error text from the worker becomes the log comment; otherwise
                    // the gate title is logged as the record of the change.
                    if (Utils.notBlankString(gateErrors))
                    {
                        ps.setString(4, gateErrors);
                        ps.executeUpdate();
                    }
                    else
                    {
                        ps.setString(4, "Шлюз: " +  gate.getTitle());
                        ps.executeUpdate();
                    }
                }
            }
            else
            {
                // When gates are not updated, a single log row records the change as made by the
                // server.
                ps.setString(4, "Изменено сервером");
                ps.executeUpdate();
            }
            
            ps.close();
            
            // The status row is written only after all log rows; an exception anywhere above skips
            // it.
            createStatus(cid, status_new);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            status = -1;
        }
        
        return status;
    }

    public void searchIPNContractStatusLogRecordList(SearchResult<IPNContractStatusLogRecord> searchResult, int contractId, boolean dateSortOrder)
    {
        try
        {
            // Next placeholder index, which must follow the order the clauses are appended: cid is
            // 1, then the from-date, then the to-date; with only a to-date, that date takes index
            // 2.
            int index = 1;
            
            ResultSet rs = null;
            PreparedStatement ps = null;
            
            Page page = searchResult.getPage();
            Period period = searchResult.getPeriod();
            List<IPNContractStatusLogRecord> list = searchResult.getList();
            
            StringBuilder query = new StringBuilder();
            // SQL_CALC_FOUND_ROWS is MySQL syntax that keeps the number of rows the query would
            // give without its LIMIT, readable on the same connection afterwards.
            query.append("SELECT SQL_CALC_FOUND_ROWS * FROM ipn_contract_status_log_");
            query.append(mid);
            query.append(" WHERE cid=?");
            
            if (period != null)
            {
                if (period.getFromDate() != null)
                    query.append(" AND dt>=?");
                
                // The upper bound is exclusive, and the value bound for it below is
                // period.getNextToDate(), not the to-date itself.
                if (period.getToDate() != null)
                    query.append(" AND dt<?");
            }
            
            query.append(" ORDER BY dt");
            
            if (dateSortOrder)
                query.append(" DESC");
            
            if (page != null)
                query.append(page.getLimit());
            
            ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
            ps.setInt(index++, contractId);
            
            if (period != null)
            {
                if (period.getFromDate() != null)
                    ps.setDate(index++, TimeUtils.convertDateToSqlDate(period.getFromDate()));
                
                if (period.getToDate() != null)
                    ps.setDate(index++, TimeUtils.convertDateToSqlDate(period.getNextToDate()));
            }
            
            rs = ps.executeQuery();
            
            while (rs.next())
            {
                IPNContractStatusLogRecord logRecord = new IPNContractStatusLogRecord();
                // Each row becomes one record in the list owned by searchResult; the method
                // returns nothing and fills that list in place, leaving it untouched or partly
                // filled if the query fails.
                logRecord.setDate(rs.getTimestamp("dt"));
                logRecord.setStatusId(rs.getInt("action"));
                logRecord.setUserId(rs.getInt("uid"));
                logRecord.setComment(rs.getString("comment"));
                
                list.add(logRecord);
            }
            
            rs.close();
            
            if (page != null)
                page.processFoundRows(con);
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Изменить статус договора
     * @param cid код договора
     * @param status новый статус
     * @throws SQLException
     */
    private void createStatus(int cid, int status) throws SQLException
    {
        // REPLACE INTO is MySQL syntax that deletes a row clashing on a unique key and inserts the
        // new one, so if cid is such a key each contract keeps a single status row.
        String query = new StringBuilder("REPLACE INTO ")
                        .append("ipn_contract_status_")
                        .append(mid)
                        .append(" ( cid, status ) VALUES ( ?, ? )")
                        .toString();
        
        // Exceptions are thrown rather than caught here, so a failure reaches changeStatus, which
        // then returns -1.
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, cid);
        ps.setInt(2, status);
        ps.executeUpdate();
        
        ps.close();
    }
    
    public static String statusToString(int status)
    {
        // Returned for any code outside 0 to 4, including the -1 that changeStatus returns on
        // failure.
        String result = "???"; //$NON-NLS-1$
        switch (status)
        {
            case 0:
                result = "открыт";
                break;
            
            case 1:
                result = "закрыт";
                break;
            
            case 2:
                result = "заблокирован";
                break;
            
            case 3:
                result = "удален";
                break;
            
            case 4:
                result = "жестко блокирован";
            break;
        }
        return result;
    }
}
