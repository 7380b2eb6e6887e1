/*
 * Keeps live RealTimeSession objects keyed by ip, source and interface. It starts a SessionChecker
 * for each session it adds and loads the contract, realtime tariff tree set and monthly service
 * ranges the session needs for pricing. It also caches address ranges and service links from the
 * database, grouped into buckets by start address divided by chunkSize, so findContactId and
 * findServiceId scan only one bucket. The session and checker maps are synchronized; the bucket
 * maps are plain HashMaps filled by the init methods.
 */
package seltevo.billing.server.netflow.ipn.realtime;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.ipn.bean.ServiceLink;
import seltevo.billing.server.ipn.bean.ServiceLinkManager;
import seltevo.billing.server.netflow.ipn.NetFlowSetup;
import seltevo.billing.server.netflow.ipn.SourceSelector;
import seltevo.billing.server.tariff.TariffTreeSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * 
 * session manager - client sessions controller
 */
public class SessionManager {

    private Map<String, RealTimeSession> sessions = Collections.synchronizedMap(new HashMap<String, RealTimeSession>(20));
    // checkers of active sessions
    private Map<String, SessionChecker> checkers = Collections.synchronizedMap(new HashMap<String, SessionChecker>(20));
    NetFlowSetup setup = null;
    protected Logger logger = Logger.getLogger("netflow_realtime");
    private SourceSelector sourceSelector = null;
    List<AddressRange> rangeList = new ArrayList<AddressRange>();
    private int chunkNumber = 1000;
    /**
     * chunkSize = Long.MAX_VALUE / 1000 = 9223372036854775, so every value below that, e.g. ip
     * 3232235777, lands in bucket 0.
     */
    private long chunkSize = Long.MAX_VALUE / chunkNumber;
    /**
     * Maps a bucket index to the address ranges whose start address falls in it.
     */
    Map<Long, List<AddressRange>> rangeMap = new HashMap<Long, List<AddressRange>>();
    List<ServiceLink> serviceLinkList = new ArrayList<ServiceLink>();
    /**
     * Maps a bucket index to service links, filled by initServiceLinks.
     */
    Map<Long, List<ServiceLink>> serviceMap = new HashMap<Long, List<ServiceLink>>();

    public SessionManager() {
        initAddressRanges();
    }

    public void initAddressRanges() {
        Connection con = null;
        try {
            // The connection is released before bucketing, so the lookup tables are built from the
            // loaded list alone.
            con = setup.getDBConnectionFromPool();
            AddressRangeManager manager = new AddressRangeManager(con, setup.getModuleID());
            rangeList = manager.getFullAddressRangeList();
        } finally {
            ServerUtils.closeConnection(con);
        }
        // rangeMap is not cleared, so a second call appends every range to its bucket again while
        // rangeList is replaced.
        for (AddressRange ar : rangeList) {
            // Each range goes into the bucket of its start address, e.g. addr1 3232235777 with
            // chunkSize 9223372036854775 gives bucket 0.
            long pos1 = ar.getAddr1() / chunkSize;
            long pos2 = ar.getAddr1() / chunkSize;

            for (long i = pos1; i <= pos2; i++) {
                List<AddressRange> list = rangeMap.get(i);
                if (list == null) {
                    list = new ArrayList<AddressRange>();
                    rangeMap.put(i, list);
                }
                list.add(ar);
            }

        }
    }

    public void initServiceLinks() {
        Connection con = null;
        try {
            con = setup.getDBConnectionFromPool();
            ServiceLinkManager manager = new ServiceLinkManager(con, setup.getModuleID());
            serviceLinkList = manager.getServiceLinkList();

            // Uses the same bucketing as initAddressRanges, done here inside the connection block;
            // serviceMap is not cleared between calls.
            for (ServiceLink s : serviceLinkList) {
                long pos1 = s.getAddr1() / chunkSize;
                long pos2 = s.getAddr1() / chunkSize;

                for (long i = pos1; i <= pos2; i++) {
                    List<ServiceLink> list = serviceMap.get(i);
                    if (list == null) {
                        list = new ArrayList<ServiceLink>();
                        serviceMap.put(i, list);
                    }
                    list.add(s);
                }
            }
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    public SessionManager(NetFlowSetup setup) {
        this.setup = setup;
        this.sourceSelector = null;
        throw new UnsupportedOperationException();
    }

    /**
     * getting session
     * @param ip
     * @param sourceId
     * @param iface
     * @return
     */
    public RealTimeSession getSession(long ip, int sourceId, int iface) {
        // Returns null when no session has this ip, source and interface.
        String key = getKey(ip, sourceId, iface);
        return sessions.get(key);
    }

    /**
     * getting key
     * @param ip
     * @param sourceId
     * @param iface
     * @return
     */
    private String getKey(long ip, int sourceId, int iface) {
        // E.g. ip 3232235777, source 2, interface 5 gives "3232235777_2_5".
        String key = new StringBuilder(String.valueOf(ip)).append("_").append(sourceId).append("_").append(iface).toString();
        return key;
    }

    /**
     * adding session
     * @param session
     */
    public void addSession(RealTimeSession session) {
        String key = getKey(session.getIp(), session.getSourceId(), session.getIface());
        // A session with the same key replaces the earlier entry.
        sessions.put(key, session);        
        // create checker for active session
        SessionChecker checker = new SessionChecker(session, setup, this);
        // The checker thread is already running at this point, before the contract and ranges
        // below are attached to the session.
        checkers.put(key, checker);
        Connection con = null;
        try {
            // init services ranges
            con = setup.getDBConnectionFromPool();
            ContractManager contrM = new ContractManager(con);
            Contract contract = contrM.getContractByID(session.getCid());

            // Attaches the contract's realtime tariff tree set for the current moment, for module
            // type "ipn" and this module id.
            contract.setTts(contrM.getRealtimeTariffTreeSet(contract.getID(),
                    new GregorianCalendar(), "ipn", setup.getModuleID(), true));

            session.setContract(contract);

            // getRanges reads contract.getTts(), so the tree set must be set before this call.
            List<IPNServiceRange> ranges = getRanges(contract);
            session.setRanges(ranges);
        } catch (Exception e) {
            // On any failure the error is logged and the session stays registered, possibly
            // without a contract or ranges.
            logger.error("", e);
        } finally {
            ServerUtils.closeConnection(con);
        }

    }

    /**
     * removing session
     * @param session
     */
    public void removeSession(RealTimeSession session) {
        // Removes only the sessions entry under the session's key.
        sessions.remove(getKey(session.getIp(), session.getSourceId(), session.getIface()));
    }

    /**
     * service ranges of the contract within the current month
     * @param contract
     * @return
     */
    private List<IPNServiceRange> getRanges( Contract contract ) {
        List<IPNServiceRange> result = new ArrayList<IPNServiceRange>();
        Connection con = null;
        try {
            // startMonth is the 1st of the month at hour 0, computed from one hour ago: at 00:30
            // on the 1st of a month it becomes the 1st of the previous month. Minutes and seconds
            // are left as they were.
            Calendar startMonth = new GregorianCalendar();
            startMonth.add(Calendar.HOUR_OF_DAY, -1);
            startMonth.set(Calendar.DAY_OF_MONTH, 1);
            startMonth.set(Calendar.HOUR_OF_DAY, 0);
            Calendar stopMonth = (Calendar) startMonth.clone();
            // One month on, then one day back, lands on the month's last day; from the 1st of a
            // 30-day month this gives the 30th, so daysInMonth is 30.
            stopMonth.add(Calendar.MONTH, 1);
            stopMonth.add(Calendar.DAY_OF_YEAR, -1);
            int daysInMonth = stopMonth.get(Calendar.DAY_OF_MONTH);

            // Selects the contract's services whose period overlaps the month; a null date1 or
            // date2 means the period is open at that end.
            String query =
                "SELECT cid, sid, date1, date2"
                + " FROM contract_service"
                + " WHERE cid = ? AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";

            con = setup.getDBConnectionFromPool();
            PreparedStatement ps = con.prepareStatement(query);
            int idx = 1;

                ps.setInt(idx++, contract.getID());
                ps.setDate(idx++, TimeUtils.convertCalendarToSqlDate(stopMonth));
                ps.setDate(idx++, TimeUtils.convertCalendarToSqlDate(startMonth));

                ResultSet rs = ps.executeQuery();
                while (rs.next()) {

                    int sid = rs.getInt("sid");

                    Calendar date1 = TimeUtils.convertDateToCalendar(rs.getDate("date1"));
                    Calendar date2 = TimeUtils.convertDateToCalendar(rs.getDate("date2"));

                    // The service period is clipped to the month: open ends take the month bounds,
                    // and ends outside the month are pulled in.
                    if (date1 == null) {
                        date1 = startMonth;
                    }
                    if (date2 == null) {
                        date2 = stopMonth;
                    }
                    if (TimeUtils.dateBefore(date1, startMonth)) {
                        date1 = startMonth;
                    }
                    if (TimeUtils.dateBefore(stopMonth, date2)) {
                        date2 = stopMonth;
                    }

                    // Without a tariff tree set, the service row yields no range.
                    TariffTreeSet tts = contract.getTts();
                    if (tts == null) {
                        continue;
                    }

                    // Builds one range per tariff set entry, with its period clipped to the month
                    // and then to the service period; e.g. an entry from the 5th with a service
                    // from the 10th to the 19th gives 10 days.
                    for (TariffTreeSet.TariffSetEntry entry : tts.getEntries()) {
                        IPNServiceRange range = new IPNServiceRange();
                        range.serviceId = sid;
                        range.fromDate = entry.getDate1();
                        range.toDate = entry.getDate2();

                        if (range.fromDate == null || TimeUtils.dateBefore(range.fromDate, startMonth)) {
                            range.fromDate = startMonth;
                        }
                        if (range.toDate == null || TimeUtils.dateBefore(stopMonth, range.toDate)) {
                            range.toDate = stopMonth;
                        }
                        if (TimeUtils.dateBefore(range.fromDate, date1)) {
                            range.fromDate = date1;
                        }
                        if (TimeUtils.dateBefore(date2, range.toDate)) {
                            range.toDate = date2;
                        }

                        // Counting is inclusive of both ends. A range whose intersection is empty
                        // is not added.
                        range.days = TimeUtils.daysDelta(range.fromDate, range.toDate) + 1;
                        range.daysInMonth = daysInMonth;
                        if (range.days > 0) {
                            result.add(range);
                        }
                    }
                }

                ps.close();

        } catch (Exception e) {
            // On error, the ranges gathered so far are returned.
            logger.error("", e);
        } finally {
            ServerUtils.closeConnection(con);
        }
        return result;
    }

    public NetFlowSetup getSetup() {
        return setup;
    }

    public SourceSelector getSourceSelector() {
        return sourceSelector;
    }

    public List<AddressRange> getRangeList() {
        return rangeList;
    }

    /**
     * Returns the live bucket map, not a copy.
     */
    public Map<Long, List<AddressRange>> getRangeMap() {
        return rangeMap;
    }

    /**
     * Scans only the ip's bucket and returns the contract of the first range that contains ip with
     * the same source and interface; iface -1 matches any interface. Returns null if none matches.
     */
    public Integer findContactId(long ip, int sourceId, int iface) {

        Integer cid = null;
        long pos = ip / chunkSize;
        List<AddressRange> list = rangeMap.get(pos);
        if (list != null) {
            for (AddressRange ar : list) {
                // Both range ends are inclusive, e.g. a range 10..20 matches ip 10 and ip 20.
                if (ar.getAddr1() <= ip && ar.getAddr2() >= ip
                        && ar.getSourceId() == sourceId && (ar.getInterfaceId() == iface || iface == -1)) {
                    cid = ar.getContractID();
                    break;
                }

            }
        }
        return cid;

    }

    /**
     * Performs the same lookup as findContactId over service links, returning the linked service
     * id or null.
     */
    public Integer findServiceId(long ip, int sourceId, int iface) {

        Integer serviceId = null;
        long pos = ip / chunkSize;
        List<ServiceLink> list = serviceMap.get(pos);
        if (list != null) {
            for (ServiceLink s : list) {
                if (s.getAddr1() <= ip && s.getAddr2() >= ip
                        && s.getSourceID() == sourceId && (s.getIface() == iface || iface == -1)) {
                    serviceId = s.getServiceID();
                    break;
                }

            }
        }
        return serviceId;

    }
}
