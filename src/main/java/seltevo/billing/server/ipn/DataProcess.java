/*
 * Totals one hour of network flow records from one source into traffic per contract, address range
 * and service, and stores the totals in a monthly table. proccess fills hour-scoped fields, builds
 * service finders grouped by plan and an address range finder, then runs one or more workers that
 * pull readers from the data log and pass each chunk to processFlows. processFlows matches each
 * record's source and destination against client ranges, picks a service link and adds the octets
 * to a shared ServiceAmountCache. After all workers finish, collected errors are written, old rows
 * for the same hour and source are deleted (or the table is created), the totals are inserted, the
 * hour is marked processed and an optional audit report is mailed. Fields set by proccess are read
 * by all worker threads, so accumulated state uses concurrent maps and atomics.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.bean.AddressRangeFinder;
import seltevo.billing.server.ipn.bean.ServiceFinder;
import seltevo.billing.server.ipn.bean.ServiceLink;
import seltevo.billing.server.ipn.bean.ServiceLinkManager;
import seltevo.billing.server.load.DefaultDataProcess;
import seltevo.billing.server.load.ProcessIn;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.bgbilling.kernel.network.datalog.FlowReader;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.bgbilling.kernel.network.flow.FlowArray;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.WorkerTask;

/**
 * Per-run state lives in instance fields that each proccess call overwrites and that its worker
 * threads read during that call.
 */
public class DataProcess
    extends DefaultDataProcess
{
    /**
     * _date, _hh, _source_id and _mid form the key used for clearing the error log, deleting old
     * rows and inserting new ones; -1 means not yet set.
     */
    private Date _date;
    private int _hh = -1;
    private int _source_id = -1;
    private int _mid = -1;
    private String _ipnContractDataTable;
    /**
     * Error-log insert statement; insertErrorsIntoDB fills positions 4 and 5 and executes it once.
     */
    private PreparedStatement _psInsertError;
    /**
     * Counts every error, even though addError keeps the text of only the first 30.
     */
    private AtomicInteger errorCnt = new AtomicInteger();
    private StringBuffer errorLogText = new StringBuffer();
    private String errorLogTitle = "";
    private ServiceAmountCache amountCache;
    private AddressRangeFinder addressRangeFinder;
    /**
     * True only when the source config value is exactly 1; then records whose output interface is
     * 0 are skipped.
     */
    private boolean ignoreByZeroDestIface;
    /**
     * Created by proccess when the module's "audit" setting is positive; processFlows and proccess
     * check it for null before use.
     */
    private Auditer auditer;

    /**
     * Wraps the source, hour and connection in the module's own DBProcessIn.
     */
    @Override
    public seltevo.billing.server.load.DBProcessIn getDBProcessIn(Setup setup, Source source, Calendar hour, Connection con)
    {
        return new DBProcessIn(setup, source, hour, con);
    }

    /**
     * The ProcessIn entry point is not supported; callers must use the overload that takes an
     * IPHourlyDataLog.
     */
    @Override
    @Deprecated
    public void proccess(ProcessIn processIn, Connection con)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The whole body is skipped silently when mid or sourceId is negative, time is null or con is
     * null. Any exception inside is only printed, so markProcessed and the audit report run only
     * after every step succeeds.
     */
    public void proccess(final Connection con, final Setup setup, final IPHourlyDataLog dataLog, final Source source, Calendar hour)
    {
        this.setup = setup;
        this.con = con;
        int mid = source.getMid();
        Timestamp time = TimeUtils.convertCalendarToTimestamp(hour);
        int sourceId = source.getId();

        if( mid >= 0 && time != null && sourceId >= 0 && con != null )
        {
            StringBuffer report = new StringBuffer("proccess [ "+TimeUtils.format(new java.util.Date(time.getTime()), "dd-MM-yyyy HH:00:00")+"; mid => "+mid+"; param => "+sourceId+" ] ");
            long startTime = System.currentTimeMillis();

            Calendar cal = new GregorianCalendar();
            cal.setTime(time);
            String query = null;

            ModuleSetup moduleSetup = setup.getModuleSetup(mid);
            if(moduleSetup.getInt("audit", 0) > 0)
            {
                logger.info("Audit is on..");
                auditer = new Auditer(setup, moduleSetup);
            }

            // Example: an hour of 14:00 gives _hh = 14, and the table name is derived from the
            // month of that hour and the module id.
            _date = new Date(time.getTime());
            _hh = cal.get( Calendar.HOUR_OF_DAY );
            _ipnContractDataTable = ServerUtils.getModuleMonthTableName("ipn_contract_data", cal.getTime(), mid);
            _source_id = sourceId;
            _mid = mid;

            errorLogTitle =
                    "(IPN) Ошибки обработки логов за "+TimeUtils.formatDate(_date)+" (час "+_hh+"). "+
                            "Код модуля="+_mid+". Код источника="+_source_id+".";

            // загружаем настройки
            DefaultSetup sourceSetup = new DefaultSetup(source.getConfig(), "\r\n");
            ignoreByZeroDestIface = sourceSetup.getInt("ignore.by.zero.dst.iface", 0) == 1;

            if (con != null)
            {
                try
                {
                    // The error log is cleared for this date, hour, module and source before
                    // processing, and the insert statement for it is prepared with the same key.
                    clearErrorLog( con, _date, _hh, _mid, _source_id );
                    _psInsertError = getInsertErrorLog( con, _date, _hh, _mid, _source_id );

                    long time1 = System.currentTimeMillis();

                    // A fresh cache per call, so the inserted totals cover only this hour.
                    amountCache = new ServiceAmountCache();

                    // Plan id 0 acts as the default finder; when no link has plan 0, an empty
                    // finder is used, so it never ends up null.
                    Map<Integer, ServiceFinder> serviceFinderMap = getFinderMap(_mid, cal, _source_id);

                    ServiceFinder defaultFinder = serviceFinderMap.get(0);
                    if(defaultFinder == null)
                        defaultFinder = new ServiceFinder(0, Collections.<ServiceLink>emptyList());

                    addressRangeFinder = new AddressRangeFinder(defaultFinder, serviceFinderMap, _source_id, con, _mid, cal);

                    long time2 = System.currentTimeMillis();
                    report.append(" Bean create => "+(time2-time1));

                    // Shared by all workers; it counts records read, including skipped and
                    // unmatched ones.
                    final AtomicInteger count = new AtomicInteger();

                    // The same Callable instance runs on every thread. Each loops over readers
                    // from the shared dataLog until nextReader returns null, then over the chunks
                    // of each reader until readChunk returns null. count is raised after
                    // processFlows, so debug lines show the count before the current chunk.
                    Callable<Void> worker = new Callable<Void>()
                    {
                        @Override
                        public Void call()
                        {
                            FlowReader reader;
                            while((reader = (FlowReader)dataLog.nextReader(null, true)) != null)
                            {
                                FlowArray<? extends Data> flows;
                                while((flows = reader.readChunk()) != null)
                                {
                                    processFlows(flows, count);
                                    count.addAndGet(flows.size);
                                }
                            }
                            return null;
                        }
                    };

                    // Defaults to one thread; sources of type 5 are always forced to one.
                    int threadCount = setup.getInt("process.datalog.thread.count", 1);
                    if(source.getType() == 5)
                    {
                        // для источника типа 5 обработка всегда в один поток
                        threadCount = 1;
                    }

                    if(threadCount > 1)
                    {
                        ExecutorService executorService =
                                WorkerTask.newFixedThreadPool("data-process-log", null, null, threadCount);

                        // обрабатываем поток  в несколько потоков
                        List<Future<Void>> futures = executorService.invokeAll(Collections.nCopies(threadCount, worker));

                        // больше не требуется
                        executorService.shutdown();

                        for(Future<Void> future : futures)
                            future.get();
                    }
                    else
                    {
                        worker.call();
                    }

                    // Errors are written before the data rows, so they are stored even if a later
                    // step fails.
                    insertErrorsIntoDB();

                    // Removes rows already stored for this date, hour and source, so a rerun
                    // replaces the totals instead of adding a second set; creates the month table
                    // if it is missing.
                    deleteProcessingSessions(setup);

                    int updateCount = 0;

                    // Date, hour and source are bound once; each loop pass sets cid, aid, sid and
                    // amount and runs one insert per cache entry.
                    query =
                            "INSERT INTO "+_ipnContractDataTable+" ( dt, hh, source_id, cid, aid, sid, amount ) VALUES "+
                                    " ( ?, ?, ?, ?, ?, ?, ? ) ";
                    PreparedStatement psInsertIPNContractData = con.prepareStatement(query);
                    psInsertIPNContractData.setDate(1, _date);
                    psInsertIPNContractData.setInt(2, _hh);
                    psInsertIPNContractData.setInt(3, _source_id);

                    Iterator<ServiceAmount> it = amountCache.getAmounts();
                    while(it.hasNext())
                    {
                        ServiceAmount amount = it.next();

                        psInsertIPNContractData.setInt(4, amount.key.cid);
                        psInsertIPNContractData.setInt(5, amount.key.aid);
                        psInsertIPNContractData.setInt(6, amount.key.sid);
                        psInsertIPNContractData.setLong(7, amount.amount.get());
                        psInsertIPNContractData.executeUpdate();

                        updateCount++;
                    }

                    psInsertIPNContractData.close();

                    long stopTime = System.currentTimeMillis();

                    report.append(" Processed lines => "+count+"; inserts => "+updateCount+"; errors => "+errorCnt+"; time => "+(stopTime-startTime)+" ms.");

                    // Reached only after all inserts have succeeded.
                    markProcessed(time, sourceId, con);

                    if(auditer != null)
                        auditer.sendReport(source, hour);

                    logger.info(report.toString());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Groups links into one ServiceFinder per plan id. A new list starts whenever a link's plan
     * differs from the previous link's, so links of one plan must be adjacent: a later run of the
     * same plan replaces the earlier list in result. Example: plans 0,0,3,3 give {0: [two links],
     * 3: [two links]}.
     */
    private Map<Integer, ServiceFinder> getFinderMap(int mid, Calendar date, int sourceId)
    {
        Map<Integer, List<ServiceLink>> result = new HashMap<Integer, List<ServiceLink>>();

        List<ServiceLink> finder = null;
        // MIN_VALUE together with finder == null forces a new list for the first link.
        int planId = Integer.MIN_VALUE;

        List<ServiceLink> serviceLinkList = new ServiceLinkManager(con, mid).getServiceLinkList(date, sourceId);
        for(ServiceLink link : serviceLinkList)
        {
            if(finder == null || planId != link.getPlanId())
            {
                planId = link.getPlanId();
                finder = new ArrayList<ServiceLink>();
                result.put(link.getPlanId(), finder);
            }
            finder.add(link);
        }

        Map<Integer, ServiceFinder> finderMap = new HashMap<Integer, ServiceFinder>();
        for(Map.Entry<Integer, List<ServiceLink>> e : result.entrySet())
            finderMap.put(e.getKey(), new ServiceFinder(e.getKey(), e.getValue()));

        return finderMap;
    }

    /**
     * Uses the setup parameter only when the table has to be created.
     */
    private void deleteProcessingSessions(Setup setup)
            throws Exception
    {
        if (ServerUtils.tableExists( con, _ipnContractDataTable) )
        {
            String query =
                    "DELETE FROM "+_ipnContractDataTable+" WHERE dt=? AND hh=? AND source_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setDate(1, _date);
            ps.setInt(2, _hh);
            ps.setInt(3, _source_id);
            ps.executeUpdate();
            ps.close();
        }
        else
        {
            // The (dt, hh, source_id) key serves the delete used by reruns.
            String query =
                    "CREATE TABLE "+_ipnContractDataTable+"("+
                            "id int PRIMARY KEY AUTO_INCREMENT NOT NULL,"+
                            "dt date,"+
                            "hh int NOT NULL,"+
                            "source_id int NOT NULL,"+ // Источник сбора трафика
                            "cid int NOT NULL,"+ // Контракт
                            "aid int NOT NULL,"+ // Диапазон подсетей
                            "sid int NOT NULL,"+ // Услуга
                            "amount bigint NOT NULL,"+ // трафик
                            "KEY dt ( dt, hh, source_id ),"+
                            "KEY cid ( cid ),"+
                            "KEY aid ( aid ) )";
            setup.checkAndCreatePeriodicTableName(con, _ipnContractDataTable, query);
        }
    }

    /**
     * Написание сообщения об ошибке.
     */
    private void addError( String message)
    {
        // getAndIncrement is atomic, so across threads exactly the first 30 messages are kept.
        // Example: 45 errors leave errorCnt at 45 and 30 texts.
        if ( errorCnt.getAndIncrement() < 30 )
            errorLogText.append(message+"\n\n--------------------------------------------\n\n");
    }

    /**
     * Writes at most one row holding the title and all kept texts; nothing is written when there
     * were no errors. SQL failures are only printed.
     */
    private void insertErrorsIntoDB()
    {
        try
        {
            if ( errorCnt.get() <= 0 )
                return;

            _psInsertError.setString(4, errorLogTitle);
            _psInsertError.setString(5,errorLogText.toString());
            _psInsertError.executeUpdate();
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Checks each record from both sides independently: direction 1 when the source address
     * belongs to a client range (service found by destination), direction 2 when the destination
     * does (service found by source). A record with client ranges on both ends is counted once for
     * each. A range's personal finder is tried before its plan finder.
     */
    private void processFlows(FlowArray<? extends Data> flows, AtomicInteger count)
    {
        int size = flows.size;
        // Only the first flows.size entries of the array are read.
        for(int i = 0; i < size; i++)
        {
            Data record = flows.array[i];
            boolean processed = false;

            long srcAddress = record.getSrcAddress();
            int srcPort = record.getSrcPort();
            int inputInterface = record.getInputInterface();
            long dstAddress = record.getDstAddress();
            int dstPort = record.getDstPort();
            int outputInterface = record.getOutputInterface();
            long octets = record.getOctets();
            int diffServ = record.getDiffServ();

            if(logger.isDebugEnabled())
                logger.debug("Process line "+record.toString());

            if(ignoreByZeroDestIface && record.getOutputInterface() == 0) // запись не имеет выходного интерфейса, игнорируем
            {
                if(logger.isDebugEnabled())
                    logger.debug("Ignored becouse dst iface=0");
                continue;
            }

            // Looks up the sender by address, port and input interface.
            CalculateAddressRange ar = addressRangeFinder.findAddressRange(srcAddress, srcPort, inputInterface);
            if(ar != null)
            {
                // отправка со стороны клиента ar, получатель дальше.
                processed = true;
                if(logger.isDebugEnabled())
                    logger.debug("Found send client");

                ServiceLink sid = null;
                if(ar.personalServiceFinder != null)
                    sid = ar.personalServiceFinder.getServiceLink(1, dstAddress, dstPort, outputInterface, diffServ);
                if(sid == null)
                    sid = ar.serviceFinder.getServiceLink(1, dstAddress, dstPort, outputInterface, diffServ);

                if(sid == null)
                {
                    String errText =
                            "Не найдена услуга!\n"+
                                    "Исходящий пакет: "+record.toString()+"; код источника "+_source_id;
                    addError(errText);
                }
                else
                {
                    if(logger.isDebugEnabled())
                        logger.debug("LINE "+count+";"+sid.getPos()+";"+sid.serviceID+";"+octets);
                    // Octets are added under the range's contract, the range id and the found
                    // service id.
                    amountCache.addAmount(new ServiceAmountKey(ar.cid, ar.id, sid.serviceID), octets);
                }
            }

            // Looks up the receiver by address, port and output interface.
            ar = addressRangeFinder.findAddressRange(dstAddress, dstPort, outputInterface);
            if(ar != null)
            {
                // получатель со стороны клиента ar, отправитель дальше
                processed = true;
                if(logger.isDebugEnabled())
                    logger.debug("Found receive client");

                ServiceLink sid = null;
                if(ar.personalServiceFinder != null)
                    sid = ar.personalServiceFinder.getServiceLink(2, srcAddress, srcPort, inputInterface, diffServ);
                if(sid == null)
                    sid = ar.serviceFinder.getServiceLink(2, srcAddress, srcPort, inputInterface, diffServ);

                if(sid == null)
                {
                    String errText =
                            "Не найдена услуга!\n"+
                                    "Входящий пакет: "+record.toString()+"; код источника "+_source_id;
                    addError(errText);
                }
                else
                {
                    if(logger.isDebugEnabled())
                        logger.debug("LINE "+count+";"+sid.getPos()+";"+sid.serviceID+";"+octets);
                    amountCache.addAmount(new ServiceAmountKey(ar.cid, ar.id, sid.serviceID), octets);
                }
            }

            // processed is set whenever a range matched, even if no service was found, so audit
            // sees only records that matched no client range; both addresses are passed with the
            // full octet count.
            if(!processed)
            {
                if(auditer != null) // если включен аудит
                {
                    auditer.processAddress(srcAddress, octets);
                    auditer.processAddress(dstAddress, octets);
                }

                if(logger.isDebugEnabled())
                    logger.debug("Ignoring: sourceId:"+_source_id+" "+record.toString());
            }
        }
    }

    /**
     * Accumulates octets per key across worker threads without locking.
     */
    class ServiceAmountCache
    {
        private ConcurrentMap<ServiceAmountKey, ServiceAmount> amounts;

        public ServiceAmountCache()
        {
            amounts = new ConcurrentHashMap<ServiceAmountKey, ServiceAmount>(200);
        }

        public void addAmount(ServiceAmountKey key, long amount)
        {
            if(logger.isDebugEnabled())
                logger.debug("addAmount "+key+" => "+amount);

            // A first get avoids building a new entry when the key exists. When the key is absent,
            // the new entry already holds the amount; if another thread inserted first,
            // putIfAbsent returns its entry and the amount is added there. Example: two threads
            // adding 100 and 50 to a new key end with 150 either way.
            ServiceAmount am = amounts.get(key);
            if(am == null)
            {
                ServiceAmount newValue = new ServiceAmount(key, amount);
                am = amounts.putIfAbsent(key, newValue);
                if(am != null) // кто-то был раньше...
                {
                    am.amount.addAndGet(amount);
                }
            }
            else
            {
                am.amount.addAndGet(amount); // нашли в кеше - увеличиваем трафик
            }
        }

        /**
         * Called after all workers have finished, so the values are final during the insert loop.
         */
        public Iterator<ServiceAmount> getAmounts()
        {
            return amounts.values().iterator();
        }
    }

    /**
     * Value-based map key over contract, range and service ids.
     */
    static class ServiceAmountKey
    {
        public final int cid;
        public final int aid;
        public final int sid;

        public ServiceAmountKey(int cid, int aid, int sid)
        {
            this.cid = cid;
            this.aid = aid;
            this.sid = sid;
        }

        @Override
        public int hashCode()
        {
            // Example: cid 5, aid 2, sid 7 gives 31+2 = 33, then 33*31+5 = 1028, then 1028*31+7 =
            // 31875.
            final int prime = 31;
            int result = 31 + aid;
            result = prime * result + cid;
            result = prime * result + sid;
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            ServiceAmountKey other = (ServiceAmountKey) obj;

            if (cid != other.cid)
                return false;
            if (aid != other.aid)
                return false;
            if (sid != other.sid)
                return false;
            return true;
        }

        @Override
        public String toString()
        {
            StringBuffer key = new StringBuffer(10);
            key.append(cid);
            key.append("_");
            key.append(aid);
            key.append("_");
            key.append(sid);
            return key.toString();
        }
    }

    /**
     * Keeps its key so the insert loop can read cid, aid and sid from the value alone; amount is
     * atomic for concurrent adds.
     */
    static class ServiceAmount
    {
        public final ServiceAmountKey key;
        public final AtomicLong amount;

        public ServiceAmount(ServiceAmountKey key, long amount)
        {
            this.key = key;
            this.amount = new AtomicLong(amount);
        }
    }

    // аудит: собирает трафик по адресам из заданных диапазонов, не попавший ни в один диапазон клиентов,
    // и отправляет отчет на email.
    class Auditer
    {
        /**
         * Used for MailMsg when sending the report.
         */
        private Setup setup;
        private List<Range> ranges;
        private String email;

        public Auditer(Setup setup, ModuleSetup moduleSetup)
        {
            ranges = new ArrayList<Range>();
            this.setup = setup;
            email = moduleSetup.get("audit.email", null);

            if(Utils.isBlankString(email))
                logger.error("Audit email is blank!");

            // This local map shadows the field; the loop adds to this.ranges.
            Map<String,String> ranges = moduleSetup.getHashValuesWithPrefix("audit.range.");
            for (Iterator<String> it = ranges.values().iterator(); it.hasNext();)
            {
                String[] from_to = it.next().split("\\s*-\\s*");
                if(from_to.length == 2)
                {
                    Range range = new Range();
                    range.fromAddr = IPUtils.convertStringIPtoLong(from_to[0], 0L);
                    range.toAddr = IPUtils.convertStringIPtoLong(from_to[1], 0L);
                    this.ranges.add(range);

                    if(logger.isDebugEnabled())
                        logger.debug("Audit range "+IPUtils.convertLongIpToString(range.fromAddr)+"-"+IPUtils.convertLongIpToString(range.toAddr));
                }
            }
            if(logger.isDebugEnabled())
                logger.debug("Audit email: "+email);
        }

        /**
         * Only the first range containing the address (bounds inclusive) is updated. Range totals
         * always grow, but per-address entries stop at 1000: a new address beyond that sets
         * addressesMax and returns, while known addresses still count.
         */
        public void processAddress(long address, long bytes)
        {
            AddressInfo ai;
            for (Range range : ranges)
            {
                if(range.fromAddr <= address && address <= range.toAddr)
                { // адрес в диапазоне
                    range.count.incrementAndGet();
                    range.bytes.addAndGet(bytes);

                    ai = range.addresses.get(address);
                    if(ai == null)
                    {
                        if(range.addresses.size() >= 1000)
                        {
                            if(!range.addressesMax)
                                range.addressesMax = true;
                            return;
                        }
                        AddressInfo newAi = new AddressInfo();
                        // If another thread added the same address first, its entry is used, so no
                        // counts are lost.
                        ai = range.addresses.putIfAbsent(address, newAi);
                        if(ai == null) ai = newAi;
                    }

                    ai.count.incrementAndGet();
                    ai.bytes.addAndGet(bytes);
                    return;
                }
            }
            return;
        }

        /**
         * Lists each range that saw traffic as count/bytes, then one line per address, and adds a
         * note when the address cap was hit. Mail is sent only when the report is not empty and
         * the email is not blank; otherwise only a log line is written.
         */
        public void sendReport(Source source, Calendar hour)
        {
            StringBuffer report = new StringBuffer();

            for (Range range : ranges)
            {
                if(range.count.get() > 0)
                {
                    report.append("\n");
                    report.append("Диапазон: ");
                    report.append(IPUtils.convertLongIpToString(range.fromAddr));
                    report.append("-");
                    report.append(IPUtils.convertLongIpToString(range.toAddr));
                    report.append(" => ");
                    report.append(range.count);
                    report.append("/");
                    report.append(range.bytes);
                    report.append("\nв том числе: \n");

                    for (Iterator<Map.Entry<Long, AddressInfo>> it = range.addresses.entrySet().iterator(); it.hasNext();)
                    {
                        Map.Entry<Long, AddressInfo> e = it.next();
                        AddressInfo ai = e.getValue();

                        report.append(" - ");
                        report.append(IPUtils.convertLongIpToString(e.getKey()));
                        report.append(" => ");
                        report.append(ai.count);
                        report.append("/");
                        report.append(ai.bytes);
                        report.append("\n");
                    }
                    if(range.addressesMax)
                        report.append("\nи более.\n");
                }
            }

            if(report.length() > 0 && Utils.notBlankString(email))
            {
                logger.info("Sending audit report..");

                StringBuffer subject = new StringBuffer("Отчет аудита IPN ");
                StringBuffer txt = new StringBuffer();
                txt.append(source.getTitle());
                txt.append("@");
                txt.append(TimeUtils.format(hour, "dd.MM.yyyy HH"));
                txt.append(report);

                MailMsg mail = new MailMsg(setup);
                mail.sendMessage(email, subject.toString(), txt.toString());
            }
            else
            {
                logger.info("Audit check is ok..");
            }
        }
    }

    /**
     * Inclusive address bounds plus counters shared by all worker threads, hence the atomic fields
     * and the volatile cap flag.
     */
    static class Range
    {
        public long fromAddr;
        public long toAddr;
        public AtomicLong bytes = new AtomicLong();
        public AtomicInteger count = new AtomicInteger();
        public volatile boolean addressesMax = false;
        public ConcurrentMap<Long, AddressInfo> addresses = new ConcurrentHashMap<Long, AddressInfo>();
    }

    /**
     * Per-address record count and byte total within one audit range.
     */
    static class AddressInfo
    {
        public AtomicLong bytes = new AtomicLong();
        public AtomicInteger count = new AtomicInteger();
    }
}
