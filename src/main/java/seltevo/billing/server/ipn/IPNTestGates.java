/*
 * A scheduled task that, for one module, reads the status of every contract linked to it,
 * optionally locks contracts whose balance has fallen below their limit, and then has the
 * configured gates push those statuses through GateWorker threads. Contract data is read over a
 * slave connection, while status changes and gate configuration go through the master connection.
 * testGates links gates to their parents and, unless a gate's config says otherwise, skips gates
 * that have children. It submits one worker per remaining gate to a fixed-size pool and polls
 * until all of them finish. Locked contracts and the workers' gate errors are mailed together when
 * an address is configured.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.GateTypeManager;
import seltevo.billing.server.ipn.bean.IPNContractStatusManager;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.RuleTypeManager;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;
import seltevo.billing.server.util.MailMsg;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class IPNTestGates extends TaskBase {

    private int mid = -1;
    private int maxThreadCount = 0;
    private String email;
    private Connection con;
    private Connection conSlave;
    private boolean lockStatus = true;
    private boolean readRealStatusBeforeSync=false; //true - записывать в шлюз не последнее рассчитанное значение, а последнее актуальное со стороны ядра bgbilling

    @Override
    public String getDescription()
    {
        return defaultDescription + "Модуль IPN. Задача блокировки IPN клиентов. Код модуля: " + mid;
    }

    /**
     * A missing or negative mid makes initTask return false, but the other settings are still
     * read.
     */
    @Override
    protected boolean initTask() {
        boolean result = true;
        mid = taskSetup.getInt("mid", -1);
        if(mid < 0) {
            result = false;
            log.error("Param mid not found!");
        }
        email = taskSetup.get("email", null);
        // Becomes the fixed pool size in testGates; 100 when unset.
        maxThreadCount = taskSetup.getInt("thread.count", 100);
        log.debug("thread.count="+maxThreadCount);
        // Both flags are on for any value above 0, so 2 counts as on and -1 as off.
        lockStatus = taskSetup.getInt("lock.status", 1)>0;
        readRealStatusBeforeSync = taskSetup.getInt("read.real.status.before.sync",0)>0;
        return result;
    }

    @Override
    protected void executeTask() {
        // Both connections are closed together in the finally block, whatever fails in between.
        con = setup.getDBConnectionFromPool();
        conSlave = setup.getDBSlaveConnectionFromPool();

        try {
            IPNContractStatusManager csm = new IPNContractStatusManager(con, mid, new ModuleSetup(con, mid) );
            BalanceUtils cu = new BalanceUtils(conSlave);
            ContractManager cm = new ContractManager(conSlave);

            try {
                // Lists each contract once, even when it has several links to this module.
                String query = "SELECT DISTINCT cid FROM contract_module "+
                               " WHERE mid = "+ this.mid;
                PreparedStatement psSelect = conSlave.prepareStatement(query);
                StringBuffer lockContracts = new StringBuffer();
                // With a load factor of 20, the table grows only after about 20 entries per bucket
                // on average; for example, 128 buckets take up to 2560 entries.
                Map<Integer, Integer> contractsStatus = new HashMap<Integer, Integer>(100, 20.0f);
                ResultSet rs = psSelect.executeQuery();

                while (rs.next()) {
                    int cid = rs.getInt(1);

                    Contract contract = cm.getContractByID(cid);
                    // Contracts the manager cannot find are left out of the map, so testGates
                    // later gives their rules status 1.
                    if(contract != null) {
                        // The balance is taken at the task's operating time, not the current
                        // clock.
                        BigDecimal balance = cu.getBalance( getOperatingTime().getTime(), cid);
                        // Получение статуса услуги IPN для клиента
                        int currentStatus = csm.getContractStatus(cid);

                        // The map stores the status after any lock, so gates receive the locked
                        // value.
                        if(lockStatus) {
                            currentStatus = lockGateStatus(csm, lockContracts, cid, contract, balance, currentStatus);
                        }

                        contractsStatus.put(cid, currentStatus);
                    }
                }
                psSelect.close();

                // Gates are synced only after every contract has been checked, so all locks made
                // above are already in the map.
                String gateErrors = testGates(contractsStatus, csm);

                log.info("Locked clients:");
                log.info(lockContracts.toString());

                // отсылаем письмо
                if (email != null && (lockContracts.length() > 0 || gateErrors.length() > 0)) {
                    // Reached only with an address and something to report; a run with no locks
                    // and no gate errors sends no mail.
                    StringBuffer msg = new StringBuffer(lockContracts.length() + gateErrors.length() + 50);
                    if (lockContracts.length() > 0) {
                        msg.append("Заблокированы клиенты:\n");
                        msg.append(lockContracts.toString());
                    }
                    if (gateErrors.length() > 0) {
                        msg.append("\nОшибки шлюзов:\n");
                        msg.append(gateErrors);
                    }

                    MailMsg mailMsg = new MailMsg(setup);
                    mailMsg.sendMessage(email, "IPN TestGates", msg.toString());
                }

            } catch (Exception ex) {
                // Catches failures after the status and contract managers exist; the outer catch
                // covers their construction.
                log.error(ex.getMessage(), ex);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            ServerUtils.closeConnection(con, conSlave);
        }
    }

    /**
     * A contract is open while balance minus limit is not negative. Balance 50 with limit -100
     * gives 150, so it is open; balance -150 with limit -100 gives -50, so it is closed. A closed
     * contract not already in status 2, 3 or 4 is set to 2 and listed, and the status is read back
     * from the manager.
     */
    protected int lockGateStatus(IPNContractStatusManager csm, StringBuffer lockContracts, int cid, Contract contract, BigDecimal balance, int currentStatus) {
        boolean open = balance.subtract(contract.getBalanceLimit()).compareTo(BigDecimal.ZERO) >= 0;
            if (!open && currentStatus != 2 && currentStatus != 4 && currentStatus != 3)
            {
                log.info("Locking "+contract.getTitle()+" balance: "+ Utils.formatBigDecimalSumm(balance)+" limit "+ Utils.formatBigDecimalSumm(contract.getBalanceLimit()));
                lockContracts.append(contract.getTitle());
                lockContracts.append(";balance:");
                lockContracts.append(Utils.formatBigDecimalSumm(balance));
                lockContracts.append(";limit:");
                lockContracts.append(Utils.formatBigDecimalSumm(contract.getBalanceLimit()));
                lockContracts.append("\n");

                csm.changeStatus(cid, 2, 0, false);
                currentStatus = csm.getContractStatus(cid);
            }
        return currentStatus;
    }

    /**
     * Returns the concatenated error text of all workers; exceptions thrown by this method itself
     * are only logged and never appear in the returned text.
     */
    private String testGates(Map<Integer, Integer> status, IPNContractStatusManager csm) 
    {
        StringBuffer gateErrors = new StringBuffer();
        GateManager gm = new GateManager(con, mid);
        GateTypeManager gateTypeManager = new GateTypeManager(con, mid);
        RuleTypeManager ruleTypeManager = new RuleTypeManager(con, mid);
        UserGateRuleManager ugrm = new UserGateRuleManager(con, mid);

        try {
            Map<Integer, GateType> gateTypeMap = gateTypeManager.getTypeMap();
            Map<Integer, RuleType> ruleTypeMap = ruleTypeManager.getTypeMap();

            List<GateWorker> workers = new ArrayList<GateWorker>();
            List<Future<?>> futures = new ArrayList<Future<?>>();

            List<Gate> gates = gm.getGatesList();
            Map<Integer, Gate> gateMap = new HashMap<Integer, Gate>();
            for(Gate gate : gates) {
                gateMap.put(gate.getId(), gate);
            }

            Set<Integer> parentGates = new HashSet<Integer>();

            // Walks each gate's chain upward while parentId is positive, setting parent links and
            // types; a parent id absent from gateMap sets a null parent and ends the walk. Only
            // the starting gate's direct parent is recorded, but every gate starts a walk, so
            // every listed gate that is a direct parent of another listed gate ends up in
            // parentGates.
            for(Gate gate: gates) {
                Gate g = gate;
                while(g != null && g.getParentId() > 0) {
                    Gate parentGate = gateMap.get(g.getParentId());
                    g.setParent(parentGate);
                    if(g.getParent() != null)  {
                        parentGates.add(gate.getParentId());
                        parentGate.setGateType(gateTypeMap.get(parentGate.getTypeId()));
                    }
                    g = parentGate;
                }
            }

           log.debug("Loading gate list");
            // A fixed pool of thread.count threads with an unbounded queue, so every gate is
            // accepted at once and waits for a free thread. A thread.count of 0 or less makes this
            // constructor throw; the outer catch logs it, and no gate is synced.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(maxThreadCount, maxThreadCount,
                    0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());

            for (Gate gate : gates) {
                log.debug(gate.getTitle());
                try {
                    DefaultSetup setup = new DefaultSetup(gate.getConfig(),"\r\n");
                    // A non-zero scheduler.do.not.skip lets a gate with children run its own
                    // worker as well; otherwise such a gate is skipped below, since each child's
                    // doParentSync syncs it.
                    int doNotSkipParent = setup.getIntValue("scheduler.do.not.skip",0);

                    // пропускаем шлюзы, для которых есть потомками
                    if(doNotSkipParent == 0 && parentGates.contains(gate.getId())) {
                        log.debug("Skipping parent gate..");
                        continue;
                    }                    

                    GateType type = gateTypeMap.get(gate.getTypeId());
                    if (type == null) {
                        if(log.isDebugEnabled()) {
                            log.debug("Not foung type for gate: " + gate.getTitle());                            
                        }
                        continue;
                    }

                    // The worker class is named by the gate type; a null result is logged and the
                    // gate is skipped.
                    GateWorker worker = Utils.newInstance(type.getGateManager(), GateWorker.class);

                    if(worker == null) {
                        log.error("Not found gate manager for gate: " +gate.getTitle());
                        continue;
                    }
                    List<UserGateRule> userGateRules = ugrm.getUserGateRulesForGate(gate.getId());
                    // A gate with no user rules gets no worker at all.
                    if (userGateRules.size() == 0) continue;
                    gate.setGateType(type);
                    // init receives only the rule types of this gate's type, while the rule type
                    // passed per contract below comes from the full map.
                    worker.init(gate, ruleTypeManager.getTypeMap(gate.getTypeId()), gateTypeMap, mid);

                    for (UserGateRule rule : userGateRules) {
                        Integer contractStatus;
                        // With read.real.status.before.sync, the status is read from the status
                        // manager again for each rule. Otherwise the map from executeTask is used,
                        // and a contract missing from it, such as one ContractManager did not
                        // find, gets status 1.
                        if(readRealStatusBeforeSync)
                            contractStatus = csm.getContractStatus(rule.getContractID());
                        else {
                            contractStatus = status.get(rule.getContractID());
                            if (contractStatus == null) contractStatus = 1;
                        }
                        RuleType ruleType = ruleTypeMap.get(rule.getRuleTypeId());
                        worker.addUserStatus(rule.getContractID(), contractStatus, ruleType, type, rule, mid);
                        if (log.isDebugEnabled()) {
                            log.debug("Contract: " + rule.getContractID() + "; status: " + contractStatus + "; ruleType: " + ruleType + "; rule: " + rule);
                        }
                    }
                    //если нет пользователей - не запускаем 
                    if(worker.statusList.size() == 0)
                        continue;

                    // The worker is a Thread but is submitted as a Runnable, so its run() executes
                    // on a pool thread; workers and futures are parallel lists kept in step by
                    // index.
                    Future<?> f = pool.submit(worker);
                    workers.add(worker);
                    futures.add(f);

                } catch(Exception e) {
                    e.printStackTrace();
                    log.error("error while gate sync :" + e.getMessage(), e);                    
                }
            }

            // Polls once a second. A finished entry is removed from both lists at the same index
            // without advancing g, so the entry that shifts into position g is checked next.
            // Errors are appended in the order workers are found finished, and each worker's text
            // already includes its ancestors' errors through the shared buffer.
            while(workers.size() != 0) {
                int g = 0;
                while(g < workers.size()) {
                    GateWorker worker = workers.get(g);
                    Future<?> future = futures.get(g);
                    if(future.isDone()) {
                        log.info("Gate: "+worker.getGate().getTitle() +" - checking end..");
                        workers.remove(g);
                        futures.remove(g);
                        gateErrors.append(worker.getGateErrors());
                    } else {
                        ++g;
                    }
                }
                // An interrupt during this sleep jumps to the catch below, and only the errors
                // gathered so far are returned.
                Thread.sleep(1000);
                if(log.isDebugEnabled()) {
                    log.debug("Now "+workers.size() +" gates..");
                    String ids = "";
                    for(GateWorker worker: workers) {
                        ids += worker.gate.getId()+ " ";
                    }
                    log.debug("working gate ids: "+ids);
                }
            }

            // When the loop ends normally, every submitted task is already done, so shutdown has
            // nothing left to wait for.
            pool.shutdown();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return gateErrors.toString();
    }

}
