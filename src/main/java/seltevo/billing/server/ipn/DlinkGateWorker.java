/*
 * Brings a switch's profiles and per-port rules into line with the billing user statuses over
 * SNMP. doSync runs the steps in order: it opens the context, reads the gate and gate-type config,
 * walks the profile tables on the device, and parses statuses into port/IP entries. It then builds
 * the wanted profiles and rules and writes them. Each PDU is sent asynchronously: the send
 * increments requestCount, and its observer decrements it. waitResponse blocks until the count is
 * zero, so each step finishes on the device before the next starts. The context is shared by the
 * senders and observers and is destroyed in doSync's finally block or by an observer on an agent
 * error.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.dlink.EthernetProfile;
import seltevo.billing.server.ipn.dlink.EthernetRule;
import seltevo.billing.server.ipn.dlink.IPProfile;
import seltevo.billing.server.ipn.dlink.IPRule;
import seltevo.billing.server.ipn.dlink.NeedRule;
import seltevo.billing.server.ipn.dlink.PortMask;
import seltevo.billing.server.ipn.dlink.Profile;
import seltevo.billing.server.ipn.dlink.Rule;
import seltevo.billing.server.ipn.dlink.UserPortStatus;
import seltevo.billing.server.util.SnmpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

import uk.co.westhawk.snmp.pdu.GetNextPdu_vec;
import uk.co.westhawk.snmp.pdu.OneSetPdu;
import uk.co.westhawk.snmp.stack.AgentException;
import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.AsnObjectId;
import uk.co.westhawk.snmp.stack.GetNextPdu;
import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.SnmpContextv2c;
import uk.co.westhawk.snmp.stack.varbind;

/**
 * Конфигурирование коммутаторов Dlink по SNMP
 * 
 * Профили, отличающиеся от нужных, пересоздаются; каждое правило для порта
 * перед записью удаляется и создается заново, если оно нужно
 */
@SuppressWarnings("unchecked")
public class DlinkGateWorker extends GateWorker implements UserPortStatus.UserPortStatusParser {

    /**
     * Number of sent PDUs whose observer has not yet finished; waitResponse and isWorking both
     * depend on it returning to zero.
     */
    private final AtomicInteger requestCount = new AtomicInteger();
    
    /**
     * Space-separated hex byte strings; takeConfig overwrites both from the dotted "open.mask" and
     * "open.address" settings.
     */
    private String openMask = "FF FF FF FF"; //маска интернета
    private String openAddress = "FF FF FF FF"; //адрес интернета
    
    /**
     * Ids of the seven profiles on the gate; each can be moved by the matching "profile.N" key in
     * takeConfig.
     */
    private int profile4pos = 4; //профили на шлюзе
    private int profile8pos = 8;
    private int profile12pos = 12;
    private int profile16pos = 16;
    private int profile20pos = 20;
    private int profile24pos = 24;
    private int profile28pos = 28;
    
    /**
     * Created anew in each doSync and used by every send method and observer.
     */
    protected SnmpContext context;
    /**
     * Sized from the "ports" setting in takeConfig; passed to rule creation and to takeData when
     * device data is parsed.
     */
    protected PortMask portMask;
    private List<Integer> uplinks = new ArrayList<Integer>();
    /**
     * Separates the rules of different uplinks for one user port: with user port 5 and two
     * uplinks, rules get positions 5 and 1005. Positions stay distinct only while port numbers are
     * below 1000.
     */
    private static final int UPLINK_RULE_OFFSET = 1000;
    
    /**
     * Read from the gate type's "model" setting; passed to every profile and rule and used to pick
     * the table OIDs.
     */
    private int dlinkModel = 1;
    
    /**
     * Profile maps filled by loadProfiles live as long as this worker; walks add or update entries
     * but never remove them.
     */
    protected EthernetProfileObserver ethObs = new EthernetProfileObserver();
    protected IPProfileObserver ipObs = new IPProfileObserver();
    
    @Override
    protected void doSync() {
        String host = gate.getHost();
        int port = gate.getPort();
        int gid = gate.getId();
        
        if(log.isDebugEnabled())log.debug(gid+" gate: "+host+":"+port);
        
        try {
            // The context is opened before takeConfig because getSnmpContext needs only the gate
            // type and keyword. loadProfiles, which comes after takeConfig, depends on dlinkModel
            // and portMask.
            context = getSnmpContext( gate.getGateType(), host, port);
            SnmpUtils.setBufferSizes(context, 2, 2);
            
            //загружаем настройки
            takeConfig();
            
            //загружаем с шлюза профили
            loadProfiles();
            
            //загружаем статусы
            List<UserPortStatus> userList = loadUserList();

            // List order is the order in which createProfilesAndRules writes profiles to the
            // device.
            List<NeedProfile> needProfiles = new ArrayList<NeedProfile>();

            //правила
            NeedProfile profile4 = new NeedProfile(new IPProfile(dlinkModel, profile4pos, 2, "00 00 00 00", "FF FF FF FF", 2, "FF FF", 5));
            // Profiles 8 and 12 embed openMask, so changing "open.mask" makes them differ from the
            // loaded ones, and both are recreated.
            NeedProfile profile8 = new NeedProfile(new IPProfile(dlinkModel, profile8pos, 4, "FF FF FF FF", openMask, 1, "00 00", 1));
            NeedProfile profile12 = new NeedProfile(new IPProfile(dlinkModel, profile12pos, 4, openMask, "FF FF FF FF", 1, "00 00", 1));
            NeedProfile profile16 = new NeedProfile(new IPProfile(dlinkModel, profile16pos, 2, "00 00 00 00", "FF FF FF FF", 1, "00 00", 1));
            NeedProfile profile20 = new NeedProfile(new IPProfile(dlinkModel, profile20pos, 3, "FF FF FF FF", "00 00 00 00", 1, "00 00", 1));
            // Profiles 24 and 28 are Ethernet profiles; the others are IP profiles and are matched
            // against ipObs.
            NeedProfile profile24 = new NeedProfile(new EthernetProfile(dlinkModel, profile24pos, 1, "00 00 00 00 00 00", "00 00 00 00 00 00", 1));
            NeedProfile profile28 = new NeedProfile(new EthernetProfile(dlinkModel, profile28pos, 3, "00 00 00 00 00 00", "00 00 00 00 00 00", 2));
            
            needProfiles.add(profile4);
            needProfiles.add(profile8);
            needProfiles.add(profile12);
            needProfiles.add(profile16);
            needProfiles.add(profile20);
            needProfiles.add(profile24);
            needProfiles.add(profile28);
            
            NeedRule rule;
            
            boolean needRule = false;
            // генерация
            for(UserPortStatus userPort : userList) {
                rule = null;
                // запрещаем dhcp
                boolean notRemoved = userPort.status.status != 3;
                rule = new NeedRule( notRemoved,
                                      new IPRule(dlinkModel, userPort.port, userPort.port, 2, "00 00 00 00", "FF FF FF FF", 5, 67) );
                profile4.addRule( rule );
                
                rule = new NeedRule( notRemoved,
                                      new IPRule(dlinkModel, userPort.port, userPort.port, 2, userPort.ipAddr, openAddress, 1, 0) );
                profile8.addRule( rule );
                
                needRule = userPort.status.status == 0;
                rule = new NeedRule( needRule,
                                      new IPRule(dlinkModel, userPort.port, userPort.port, 2, userPort.ipAddr, "00 00 00 00", 1, 0) );
                profile20.addRule( rule );
                
                // блокируем arp пакеты
                rule = new NeedRule( notRemoved,
                                      new EthernetRule(dlinkModel, userPort.port, userPort.port, 2, "00 00 00 00 00 00", "00 00 00 00 00 00", "08 06") );
                profile24.addRule( rule );
                
                // разрешаем остальные mac пакеты
                rule = new NeedRule( true,
                                      new EthernetRule(dlinkModel, userPort.port, userPort.port, 

                                      1, "00 00 00 00 00 00", "00 00 00 00 00 00", "00 00") );
                profile28.addRule( rule );
                
                // правила для каждого uplink-порта
                int uplinkNum = 0;
                for(int uplink : uplinks) {
                    // The device rule position is offset per uplink, but the rule itself is bound
                    // to the uplink port.
                    int pos = userPort.port + UPLINK_RULE_OFFSET * uplinkNum;
                    rule = new NeedRule( notRemoved,
                                          new IPRule(dlinkModel, pos, uplink, 2, openAddress, userPort.ipAddr, 1, 0) );
                    profile12.addRule( rule );
                    
                    needRule = userPort.status.status != 0;
                    rule = new NeedRule( needRule,
                                          new IPRule(dlinkModel, pos, uplink, 1, "00 00 00 00", userPort.ipAddr, 1, 0) );
                    profile16.addRule( rule );
                    
                    uplinkNum++;
                }
            }
            createProfilesAndRules(needProfiles);
        } catch(Exception e) {
            // Any SNMP or parsing failure becomes unchecked; the finally block still destroys the
            // context.
            throw new RuntimeException(e);
        } finally {
            if(context!=null) context.destroy();
        }
    }

    /**
     * Each wanted profile is compared by equals with the one read from the device. A missing or
     * different profile is deleted and then created, even when it was absent. Every rule of the
     * profile is then deleted, and recreated only if its NeedRule says it must exist. A wait after
     * each request keeps the delete-before-create order on the device.
     */
    protected void createProfilesAndRules(List<NeedProfile> needProfiles) throws Exception, InterruptedException {
        //создаем профили и правила
        for(NeedProfile needProfile : needProfiles) {
            Profile existProfile = null;
            if(needProfile.getProfile() instanceof EthernetProfile) {
                // The wanted profile's type chooses which loaded map to search; the key is its id.
                existProfile = (Profile) ethObs.getProfileMap().get(needProfile.getProfile().getId());
            } else {
                existProfile = (Profile) ipObs.getProfileMap().get(needProfile.getProfile().getId());
            }
            
            //если отличается
            if(existProfile == null || !(needProfile.getProfile().equals(existProfile))) {
                // удаляем и создаем профиль
                existProfile = needProfile.getProfile();
                if(log.isDebugEnabled())log.debug("Creating profile "+needProfile.getProfile().getId());
                // The id may already exist with other settings on the device, so the profile is
                // cleared before the create.
                existProfile.delete(this);
                waitResponse();
                existProfile.create(this);
                waitResponse();
            }
            
            for(NeedRule rule : needProfile.getRuleList()) {
                rule.getRule().deleteRule(needProfile.getProfile().getId(), this);
                waitResponse();
                if(rule.isMustBe()) {
                    rule.getRule().createRule(needProfile.getProfile().getId(), this, portMask);
                    waitResponse();
                } 
            }
        }
        
        waitResponse();
    }

    /**
     * Starts the Ethernet and IP table walks together. Each observer chains further GetNext
     * requests, so the single wait covers both walks to their end. Only profiles are loaded here.
     */
    protected void loadProfiles() throws Exception, InterruptedException {
        sendNextPdu(ethObs.getTopOid(), ethObs);
        sendNextPdu(ipObs.getTopOid(), ipObs);
        
        waitResponse();
        
        if( log.isDebugEnabled() ) {
            log.debug("Ethernet profiles:");

            for(Profile profile : ethObs.getProfileMap().values()) {
                log.debug(profile.toString());
            }
        }
        
        if( log.isDebugEnabled() ) {
            log.debug("IP profiles:");

            for(Profile profile : ipObs.getProfileMap().values()) {
                log.debug(profile.toString());
            }
        }
    }

    /**
     * Строит список пользователей по портам из статусов
     */
    protected List<UserPortStatus> loadUserList() {
        // statusList is inherited from GateWorker.
        return getUserList(statusList);
    }
    
    /**
     * Splits each status's rule text on ";" and each token on ":". A token of "port:IP" or
     * "port:mac:IP" yields one entry; a token with any other number of parts is skipped. One
     * status may yield several entries, all sharing that status. The IP goes through its int form
     * into Utils' byte string. The MAC is uppercased with dashes turned to spaces, for example
     * "00-1a-2b-3c-4d-5e" becomes "00 1A 2B 3C 4D 5E".
     */
    @Override
    public List<UserPortStatus> getUserList(List<UserStatus> statusList) {
        List<UserPortStatus> userList = new ArrayList<UserPortStatus>();
        
        for(UserStatus status : statusList) {
            String rule = status.rule.getRuleText();
            
            StringTokenizer st = new StringTokenizer(rule, ";");
            while(st.hasMoreTokens()) {
                String token = st.nextToken().trim();
                
                String[] data = token.split(":");
                
                //Генерируем данные для создания правил
                if(data.length == 2) {
                    //если формат следующий "порт : IP" то
                    UserPortStatus portStatus = new UserPortStatus();
                    portStatus.port = Utils.parseInt(data[0]);
                    portStatus.ipAddr = Utils.bytesToString(Utils.convertIntToBytes(IPUtils.convertStringIPtoInt(data[1])));
                    portStatus.status = status;
                    userList.add(portStatus);
                } else if(data.length == 3) {
                    //если формат следующий "порт : mac : IP" то
                    UserPortStatus portStatus = new UserPortStatus();
                    portStatus.port = Utils.parseInt(data[0]);
                    portStatus.macAddr = data[1].toUpperCase().replaceAll("\\-", " ");
                    portStatus.ipAddr = Utils.bytesToString(Utils.convertIntToBytes(IPUtils.convertStringIPtoInt(data[2])));
                    portStatus.status = status;
                    userList.add(portStatus);
                }
            }
        }
        return userList;
    }

    /**
     * Polls every 100 ms with no timeout. It returns only when every outstanding observer has run;
     * an interrupt surfaces as InterruptedException and is wrapped by doSync.
     */
    protected void waitResponse() throws InterruptedException {
        while(requestCount.get() != 0) {
            Thread.sleep(100);
        }   
    }

    private void takeConfig() {
        // Gate config is read as lines separated by "\r\n".
        Preferences gateSetup = new DefaultSetup( gate.getConfig(), "\r\n" );
        openMask = Utils.bytesToString(Utils.convertIntToBytes(IPUtils.convertStringIPtoInt(gateSetup.get("open.mask", "255.255.255.255"))));
        openAddress = Utils.bytesToString(Utils.convertIntToBytes(IPUtils.convertStringIPtoInt(gateSetup.get("open.address", "255.255.255.255"))));
        // A null default is passed straight to Utils when "uplink" is absent.
        uplinks = Utils.stringToIntegerList( gateSetup.get("uplink",  null) );
        
        int ports = gateSetup.getInt("ports", 4);
        // Bytes needed for one bit per port, rounded up: 10 ports give 10/8+1 = 2 bytes, 24 ports
        // give exactly 3.
        portMask = new PortMask( ports%8 == 0 ? ports/8: ports/8+1 );
        
        profile4pos = gateSetup.getInt("profile.4", profile4pos);
        profile8pos = gateSetup.getInt("profile.8", profile8pos);
        profile12pos = gateSetup.getInt("profile.12", profile12pos);
        profile16pos = gateSetup.getInt("profile.16", profile16pos);
        profile20pos = gateSetup.getInt("profile.20", profile20pos);
        profile24pos = gateSetup.getInt("profile.24", profile24pos);
        profile28pos = gateSetup.getInt("profile.28", profile28pos);
        
        Preferences gateTypeSetup = new DefaultSetup( gate.getGateType().getConfig(), "\r\n" );
        dlinkModel = gateTypeSetup.getInt("model", dlinkModel);
    }

    /**
     * "2" or "2c" selects an SNMPv2c context; a blank setting becomes "1", and any other value
     * also gets a plain context. The gate keyword is used as the community.
     */
    protected SnmpContext getSnmpContext(GateType gateType, String host, int port) throws IOException {
        String snmpVersion = gateType.getConfigOption("snmp.version");
        if(Utils.isBlankString(snmpVersion)) {
            snmpVersion = "1";
        }
        if(log.isDebugEnabled())log.debug("SNMP version: "+snmpVersion);        
        
        SnmpContext context = null; 
        
        if(snmpVersion.equals("2") || snmpVersion.equals("2c")) {
            context = new SnmpContextv2c(host, port);
        } else {
            context = new SnmpContext(host, port);
        }
        
        context.setCommunity( gate.getKeyword() );
        
        return context;
    }
    
    /**
     * Decrements the counter for each set reply. On an AgentException it records the error in
     * gateErrors, destroys the shared context and calls interrupt().
     */
    class SetObserver implements Observer {
        @Override
        public void update(Observable o, Object arg) {
            requestCount.decrementAndGet();
            
            if(arg instanceof AgentException) {
                log.error(arg);
                //фиксируем саму ошибку
                gateErrors.append("Ошибка шлюза "+gate.getHost()+" : "+((AgentException)arg).getMessage());
                if(context!=null)context.destroy();
                interrupt();
                return;
            }
        }
    }
    
    /**
     * Walks a table one GetNext at a time. A reply whose OID is still under getTopOid triggers the
     * next request from that OID and is then processed. A reply outside the prefix ends the walk.
     */
    protected abstract class NextObserver implements Observer {
        @Override
        public void update(Observable o, Object arg) {
            // On an agent error the counter is decremented here and the walk stops, since no
            // further request is sent.
            if(arg instanceof AgentException) {
                requestCount.decrementAndGet();
                log.error(arg);
                //фиксируем саму ошибку
                gateErrors.append("Ошибка шлюза "+gate.getHost()+" : "+((AgentException)arg).getMessage());
                if(context!=null)context.destroy();
                interrupt();
                return;
            }
            try{
                varbind var = ((varbind[])arg)[0];
                AsnObjectId oid =  var.getOid();
                
                if(oid.toString().startsWith(getTopOid())) {
                    //обратная связь, запрашивать еще раз
                    sendNextPdu( oid.toString(), this );
                    
                    processResponse( var );
                }
            } catch(Exception e) {
                // A failure while processing is only printed; the counter is still decremented
                // below.
                e.printStackTrace();
            }
            requestCount.decrementAndGet();
        }

        public abstract String getTopOid();

        protected abstract void processResponse(varbind var);
    }

    abstract class ProfileObserver extends NextObserver {
        /**
         * TreeMap keeps profile ids ascending, which is the order the debug output uses.
         */
        private Map<Integer, Profile> profileMap = new TreeMap<Integer, Profile>();
        
        public Map<Integer, Profile> getProfileMap() {
            return profileMap;
        }
        
        @Override
        protected void processResponse(varbind var) {
            String oid = var.getOid().toString();
            int pos = oid.lastIndexOf('.');
            // The profile id is the last OID component; a profile is created on its first sighting
            // and then filled by each further column value.
            int profileId = Utils.parseInt(oid.substring(pos+1));
            
            Profile profile = profileMap.get(profileId);
            if(profile == null) {
                profile = createProfile();
                profile.setId(profileId);
                profileMap.put(profileId, profile);
            }
            
            profile.takeData(portMask, oid, var);
        }

        protected abstract Profile createProfile();
    }
    
    /**
     * Expects OIDs ending in profileId.ruleId; for example, a suffix ".24.5" is rule 5 of profile
     * 24. Rules for profiles missing from the shared map are ignored.
     */
    abstract class RuleObserver extends NextObserver {
        private Map<Integer, Profile> profileMap;
        
        public RuleObserver(Map<Integer, Profile> profileMap) {
            super();
            this.profileMap = profileMap;
        }
        
        @Override
        protected void processResponse(varbind var) {
            String oid = var.getOid().toString();
            int pos = oid.lastIndexOf('.');
            int ruleId = Utils.parseInt(oid.substring(pos+1));
            
            // The rule id is stripped here, so takeData below receives the OID without it.
            oid = oid.substring(0,pos);
            
            pos = oid.lastIndexOf('.');
            int profileId = Utils.parseInt(oid.substring(pos+1));
            
            Profile profile = profileMap.get(profileId);
            if(profile != null) {
                Rule rule = (Rule) profile.getRuleMap().get(ruleId);
                if(rule == null) {
                    rule = createRule();
                    rule.setId(ruleId);
                    profile.addRule(rule);
                }
                rule.takeData(portMask, oid, var);
            }
        }

        protected abstract Rule createRule();
    }
    
    class EthernetProfileObserver extends ProfileObserver {
        @Override
        public final String getTopOid() {
            return EthernetProfile.getOid(dlinkModel);
        }
        
        @Override
        protected Profile createProfile() {
            return new EthernetProfile(dlinkModel);
        }
    }
    
    class EthernetRuleObserver extends RuleObserver {
        public EthernetRuleObserver(Map<Integer, Profile> profileMap) {
            super(profileMap);
        }
        @Override
        public final String getTopOid() {
            return EthernetRule.getOid(dlinkModel);
        }
        @Override
        protected Rule createRule() {
            return new EthernetRule(dlinkModel);
        }
    }
    
    class IPProfileObserver extends ProfileObserver {
        @Override
        public String getTopOid() {
            return IPProfile.getOid(dlinkModel);
        }
        
        @Override
        protected Profile createProfile() {
            return new IPProfile(dlinkModel);
        }
    }
    
    class IPRuleObserver extends RuleObserver {
        public IPRuleObserver(Map<Integer, Profile> profileMap) {
            super(profileMap);
        }
        @Override
        public final String getTopOid() {
            return IPRule.getOid(dlinkModel);
        }
        @Override
        protected Rule createRule() {
            return new IPRule(dlinkModel);
        }
    }

    /**
     * Pairs a wanted profile with its rules, kept in the order doSync generated them.
     */
    class NeedProfile {
        private Profile profile;
        private List<NeedRule> needRuleList = new ArrayList();
        
        public NeedProfile(Profile profile) {
            this.profile = profile;
        }
        
        public Profile getProfile() {
            return profile;
        }
        
        public void addRule(NeedRule rule) {
            needRuleList.add(rule);
        }
        
        public List<NeedRule> getRuleList() {
            return needRuleList;
        }
    }
    
    /**
     * The counter is raised after send, and the observer lowers it when the reply arrives.
     */
    protected void sendNextPdu(String oid, NextObserver observer) throws Exception {
        GetNextPdu pdu = new GetNextPdu_vec(context, 1000);
        pdu.addObserver(observer);
        pdu.addOid( oid );
        pdu.send();
        requestCount.incrementAndGet();
    }
    
    public void sendSetPdu(String oid, AsnObject value) throws Exception {
        List<Object[]> pairs = new ArrayList<Object[]>(1);
        pairs.add( new Object[]{oid, value} );
        sendSetPdu(pairs);
    }
    
    /**
     * Each pair must hold a String OID and an AsnObject value, or the casts throw. All pairs go
     * out in one set PDU with its own SetObserver.
     */
    public void sendSetPdu(List<Object[]> pairs) throws Exception {
        OneSetPdu pdu = new OneSetPdu( context );
        pdu.addObserver( new SetObserver() );
        
        for(Object[] pair : pairs ) {
            String oid = (String) pair[0];
            AsnObject object = (AsnObject) pair[1];
            pdu.addOid( oid, object );
            if(log.isDebugEnabled())log.debug((oid)+"="+object.toString());
        }
        
        pdu.send();
        requestCount.incrementAndGet();
    }

    /**
     * Проверяет шлюз на занятость
     */
    @Override
    public boolean isWorking() {
        // A gate counts as busy while its thread runs or while any request is still awaiting its
        // observer.
        if ( isAlive() || requestCount.get() != 0 ) {
            return true;
        }
        return false;
    }
}
