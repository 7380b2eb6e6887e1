/*
 * Abstract base for threads that push per-contract statuses to one gate, where a BeanShell script
 * can stand in for the Java sync. Callers create a subclass through its no-argument constructor,
 * call init, add one entry per contract with addUserStatus, run it, and read getGateErrors once it
 * has finished. run takes a pooled connection and first syncs the nearest typed ancestor gate
 * through a fresh worker of that ancestor's type, which shares this worker's connection and error
 * buffer. Then it syncs this gate. In each of the two steps, a script that defines doSync or
 * parentSync takes over when the gate type's config has use.script=1, and the Java method runs
 * when the script lacks it.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.RuleType;
import seltevo.billing.server.ipn.bean.UserGateRule;

import bsh.BshMethod;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.UtilEvalError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;

abstract public class GateWorker extends Thread {

    protected int mid;

    protected Gate gate;
    protected final Logger log = Logger.getLogger(getClass());

    /**
     * Null until run takes one from the pool. A parent worker never runs, so doParentSync assigns
     * it the child's connection, and only the child's run returns that connection to the pool.
     */
    protected Connection con;
    /**
     * doParentSync replaces a parent worker's buffer with the child's, so errors from the whole
     * ancestor chain collect in the child's report.
     */
    protected StringBuilder gateErrors;
    /**
     * Filled by addUserStatus before the sync and handed to scripts as statusList; doParentSync
     * copies it into a parent worker with the gate type swapped.
     */
    protected List<UserStatus> statusList;
    protected Map<Integer, RuleType> ruleTypeMap = null;
    protected Map<Integer, GateType> gateTypeMap = null;
    protected GateType gateType = null;
    // настроечный параметр, кэширующий скомпилированные скрипты в память
    protected boolean cacheScripts = false;
    /**
     * Set by init from the gate type config key use.script: only the value 1 turns it on, and any
     * other or absent value keeps the Java doSync.
     */
    private boolean useScript = false;

    /**
     * A no-argument constructor is required because workers are created reflectively from the
     * manager class name stored in the gate type.
     */
    public GateWorker() {
        gateErrors = new StringBuilder(256);
        statusList = new ArrayList<UserStatus>();
    }

    /**
     * Must be called before the sync. The gate type is resolved from gateTypeMap by the gate's
     * type id, so a type id missing from the map fails here with a NullPointerException on
     * getConfig.
     */
    public void init(Gate gate, Map<Integer, RuleType> ruleTypeMap, Map<Integer,GateType> gateTypeMap, int mid) {
        this.gate = gate;
        this.ruleTypeMap = ruleTypeMap;
        this.gateTypeMap = gateTypeMap;
        this.mid = mid;
        gateType = gateTypeMap.get(gate.getTypeId());
        Preferences gateTypeSetup = new DefaultSetup(gateType.getConfig(), "\r\n");
        this.useScript = 1 == gateTypeSetup.getInt("use.script",0);
        this.cacheScripts = false;
        if(cacheScripts) {
            this.log.debug("caching scripts..");
        }
    }

    /**
     * Appends and never replaces, so adding the same contract twice yields two entries.
     */
    public void addUserStatus(int contractId, int status, RuleType ruleType, GateType gateType, UserGateRule rule, int mid) {
        UserStatus userStatus = new UserStatus();
        userStatus.contractId = contractId;
        userStatus.status = status;
        userStatus.ruleType = ruleType;
        userStatus.rule = rule;
        userStatus.mid = mid;
        userStatus.gateType = gateType;
        this.statusList.add(userStatus);
    }

    public String getGateErrors() {
        return gateErrors.toString();
    }

    /**
     * The ancestor step runs before this gate's own sync. If doParentSync throws (for example, a
     * manager class that cannot be loaded or a failing parent script), runSync is skipped and one
     * error line for this gate is recorded.
     */
    public void run() {
        con = null;
        try {
            log.debug("run");
            con = Setup.getSetup().getDBConnectionFromPool();
            doParentSync();
            runSync();
        } catch (Exception e) {
            addGateError(e);
            // Walks the whole cause chain so that an InterruptedException wrapped inside another
            // exception, such as a script error, is still found; each match calls interrupt() on
            // this worker.
            Throwable ex = e;
            while (ex != null) {
                if (ex instanceof InterruptedException) {
                    log.error("thread was interrupted!!!!!!!!");
                    this.interrupt();
                }
                ex = ex.getCause();
            }
        } finally {
            // This close also covers any parent workers, since they only borrowed this con.
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * runScriptSync returns false when the script provides no doSync, and only then does the Java
     * doSync run. A script that throws surfaces as a RuntimeException, and doSync is not tried.
     */
    protected void runSync() throws EvalError, IOException {
        GateType gateType = gateTypeMap.get(gate.getTypeId());
        if(!useScript ||  !(new Scripter(gate, this)).runScriptSync(gateType.getScript()) ) {
            doSync();
        }
    }

    /**
     * Reports Thread.isAlive, which is true only while the worker runs as its own started thread;
     * a worker submitted to an executor runs run() on a pool thread instead.
     */
    public boolean isWorking() {
        return this.isAlive();
    }

    /**
     * Subclasses push statusList to the gate here; con is already set when this is called.
     */
    abstract protected void doSync();

    public Gate getGate()
    {
        return this.gate;
    }

    /**
     * Syncs ancestors from the top down before this gate. With the base parentSync and gates C
     * under B under A, all typed: C's call makes a worker for B, B's parentSync calls its own
     * doParentSync and makes a worker for A, A has no typed ancestor and runs its sync, then B
     * syncs, and finally C's run syncs C.
     */
    public void doParentSync() throws ClassNotFoundException, InstantiationException, IllegalAccessException, EvalError, IOException {
        log.debug("doParentSync");
        Gate g = gate;
        Gate parent = null;
        // ближайший предок с заданным типом
        while((g = g.getParent()) != null && g.getTypeId() == 0);
        // Gates with type id 0 are passed over: for C under B (type 0) under A (type 5), parent
        // becomes A. It is null when no ancestor has a type, and the links must have been set with
        // setParent beforehand.
        parent = g;

        Gate child = gate;
        if (parent != null) {
            GateType type = gateTypeMap.get(parent.getTypeId());
            Class<?> clazz = Class.forName(type.getGateManager());

            // A manager class that is not a GateWorker makes the whole ancestor step a no-op, and
            // no error is recorded.
            if (GateWorker.class.isAssignableFrom(clazz)) {
                GateWorker parentGateWorker = clazz.asSubclass(GateWorker.class).newInstance();
                parentGateWorker.init(parent, ruleTypeMap, gateTypeMap, mid);
                // Shares the same buffer, so parent failures end up in this gate's report, and the
                // same database connection.
                parentGateWorker.gateErrors = gateErrors;
                parentGateWorker.con = con;

                GateType parentGateType = gateTypeMap.get(parent.getTypeId());
                Preferences parentGateTypeSetup = new DefaultSetup(parentGateType.getConfig(), "\r\n");
                boolean parentUseScript = 1 == parentGateTypeSetup.getInt("use.script",0);

                // The parent worker gets this worker's contracts rather than its own rules, each
                // tagged with the parent's gate type.
                for (UserStatus status : statusList) {
                    parentGateWorker.addUserStatus(
                            status.contractId,
                            status.status,
                            status.ruleType,
                            type,
                            status.rule,
                            status.mid);
                }
                // A parent-type script that defines parentSync(Gate, GateWorker) replaces the Java
                // parent step entirely, including the visit to the parent's own ancestors.
                if(parentUseScript) {
                    if((new ScripterParent(parent, parentGateWorker, this, child)).runScriptSync(type.getScript())) {
                        return;
                    }
                }
                parentGateWorker.parentSync(child, this);
            }
        }
    }

    /**
     * Java fallback for the parent step. It ignores the child arguments and runs its own parent
     * chain and sync, and it records exceptions in the shared gateErrors rather than throwing them.
     */
    public void parentSync(Gate child, GateWorker childWorker)
    {
        try {
            doParentSync();
            runSync();
        } catch (Exception e) {
            addGateError(e);
        }
    }

    /** Logs a failed sync of this gate and adds it to gateErrors for the report mail. */
    private void addGateError(Exception e) {
        e.printStackTrace();
        log.error("Gate unaccesible - "+gate.getHost());
        log.error("-------------------------");
        log.error("error: " + e.getLocalizedMessage(), e);
        // One line of host and comment per failure; a failing ancestor in parentSync writes its
        // own gate's host, because the parent worker records it.
        gateErrors.append("Шлюз недоступен - ");
        gateErrors.append(gate.getHost());
        gateErrors.append(" ("+gate.getComment()+")");
        gateErrors.append("\n");
    }

    public void setGateErrors(StringBuilder gateErrors) {
        this.gateErrors = gateErrors;
    }


    /**
     * A non-static inner class. Apart from gate and worker, every value it binds into the
     * interpreter (con, statusList, the maps, gateErrors, mid, log) comes from the enclosing
     * worker that created it. For a ScripterParent built in a child's doParentSync, the script
     * therefore sees the parent gate and parent worker, but the child's statusList and connection.
     */
    class Scripter {
        protected Gate gate;
        private GateWorker worker;

        public Scripter(Gate gate, GateWorker worker) {
            this.gate = gate;
            this.worker = worker;
        }

        /**
         * A new interpreter is built on every call. The method returns false when invokeMethod
         * finds no method or throws BGMethodNotFoundException. Any other exception is logged and
         * rethrown wrapped in a RuntimeException.
         */
        public boolean runScriptSync(String script) 
                throws EvalError, IOException {
            boolean result = true;
            Interpreter it = new Interpreter();

            it.getNameSpace().importCommands("/ru/seltevo/bgbilling/kernel/script/server/bsh/commands");

            log.info("Running script ");
            it.set("con", con);
            it.set("gate", gate);
            it.set("ruleTypeMap", ruleTypeMap);
            it.set("gateTypeMap", gateTypeMap);
            it.set("log", log);
            it.set("statusList", statusList);
            it.set("gateErrors", gateErrors);
            it.set("mid", mid);
            it.set("worker", worker);
            // Script print output goes into these buffers and is logged only after a run that did
            // not throw.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            ByteArrayOutputStream exeption = new ByteArrayOutputStream();            
            StringBuilder warnings = new StringBuilder();
            it.setOut(new PrintStream(out));
            it.setErr(new PrintStream(err));
            long time = System.currentTimeMillis();

            try {
                result = invokeMethod(it, script);
                // The deprecation check runs on the same interpreter after the method returns,
                // labelled with host:port[comment] of the scripted gate.
                ScriptInstance.DeprecatedCheker.checkOnDeprecated(
                        it,
                        gate.getHost()+":"+gate.getPort()+"["+gate.getComment()+"]",
                        warnings);
            }  catch (BGMethodNotFoundException ex) {
                return false;
            } catch (Exception ex) {
                log.error("Eval error2: " + ex.getMessage(), ex);
                exeption.write(ex.getMessage().getBytes());
                ex.printStackTrace(new PrintStream(exeption));
                throw new RuntimeException(ex);
            }
            long processTime = System.currentTimeMillis() - time;
            log.info("Process time => "+ processTime);

            if (out.size() > 0) {
                log.info(out.toString());
            }
            if (err.size() > 0) {
                log.error(err.toString());
            }
            return result;
        }

        /**
         * Evaluating the script text defines its methods and runs any top-level statements in this
         * interpreter; then the no-argument doSync is looked up. With cacheScripts on, a method
         * found in the cache by gate type id is invoked without evaluating the script again, so
         * gates of one type share one compiled method.
         */
        protected boolean invokeMethod(Interpreter it, String script) throws EvalError, BGMethodNotFoundException, UtilEvalError {
            BshMethod method = null;
            if(cacheScripts)  {
                method = GateScriptCache.getSyncMethod(gate.getTypeId());
            }
            if(method == null) {
                it.eval(script);
                method = it.getNameSpace().getMethod("doSync", new Class[] {});
                if(cacheScripts) {
                    GateScriptCache.putSyncMethod(gate.getTypeId(), method);
                }
            }
            // The method's own return value is ignored: finding doSync is what counts as the
            // script having handled the sync.
            if(method != null) {
                method.invoke(new Object[] {}, it);
            }
            if(method != null) {
                return true;
            }
            return false;
        }
    }

    /**
     * Same flow as Scripter, but it looks up parentSync with a Gate and a GateWorker parameter,
     * caches that method through separate cache calls, and passes the child gate and child worker
     * as arguments, while gate and worker name the parent.
     */
    class ScripterParent extends Scripter {

        private GateWorker childWorker;
        private Gate child;

        public ScripterParent(Gate gate, GateWorker worker, GateWorker childWorker, Gate child) {
            super(gate, worker);
            this.childWorker = childWorker;
            this.gate = gate;
            this.child = child;
        }

        @Override
        protected boolean invokeMethod(Interpreter it, String script) throws EvalError, BGMethodNotFoundException, UtilEvalError {
            BshMethod method = null;
            if(cacheScripts)  {
                method = GateScriptCache.getSyncParentMethod(gate.getTypeId());
            }
            Class clList[] = new Class[] {Gate.class, GateWorker.class};
            if(method == null) {
                it.eval(script);
                method = it.getNameSpace().getMethod("parentSync", clList );
                if(cacheScripts) {
                    GateScriptCache.putParentSyncMethod(gate.getTypeId(), method);
                }
            }
            Object[]  params = {child, childWorker};
            if(method != null) {
                method.invoke(params, it);
            }
            if(method != null) {
                return true;
            }
            return false;
        }        
    }

}
