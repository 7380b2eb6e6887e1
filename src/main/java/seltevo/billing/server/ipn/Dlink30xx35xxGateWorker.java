/*
 * Keeps IP-MAC bindings and access profiles in step across a pair of D-Link switches: an access
 * switch reached through the gate and its parent 35xx switch reached through the parent gate.
 * doSync opens an SNMP context for each, reads both configs, loads the user list, and fixes
 * bindings on the access switch. It then switches the shared context and portMask fields to the
 * parent and builds its profiles and rules. Those two inherited fields decide which switch each
 * inherited SNMP call and each observer talks to, so every step must run after the matching
 * switch-over.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.dlink.IPMacBinding30xx;
import seltevo.billing.server.ipn.dlink.IPMacBinding35xx;
import seltevo.billing.server.ipn.dlink.IPProfile;
import seltevo.billing.server.ipn.dlink.IPRule;
import seltevo.billing.server.ipn.dlink.MaskAddress;
import seltevo.billing.server.ipn.dlink.NeedRule;
import seltevo.billing.server.ipn.dlink.NextTaker;
import seltevo.billing.server.ipn.dlink.PortMask;
import seltevo.billing.server.ipn.dlink.UserPortStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.DefaultSetup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

import uk.co.westhawk.snmp.stack.SnmpContext;
import uk.co.westhawk.snmp.stack.varbind;

public class Dlink30xx35xxGateWorker extends DlinkGateWorker {

	//!!! есть еще переменная context - она для 3x xx модели
	private SnmpContext context30xx;
	//30xx
	private int des30xxPorts = 26;
	private PortMask des30xxPortMask;
	/**
	 * Uplink port through which the access switch hangs off the 35xx; takeConfig replaces it from
	 * the "uplink" key, with a default of 1. It is used as the port in every 35xx rule and as the
	 * base of per-user rule numbers.
	 */
	private int des30xxPortIn35xx = 10;
	private int des30xxVlan = 1;
	//35xx
	private int des35xxPorts = 26;
	private PortMask des35xxPortMask;
	private int des35xxModel;
	private int des35xxSubModel;
	private SnmpContext context35xx;
	private int des35xxProfile8pos = 8;
	private int des35xxProfile10pos = 10;
	private int des35xxProfile12pos = 12;

	/**
	 * Filled by takeConfig from the "open.host" setting, and read when one permit profile is built
	 * per entry.
	 */
	private List<MaskAddress> openHosts = new ArrayList<MaskAddress>();

	@Override
	protected void doSync()
	{		
		String host = gate.getHost();
		int port = gate.getPort();
		int gid = gate.getId();			

		Gate parentGate = gate.getParent();
		// Without a parent there is no 35xx to configure, so the sync stops with only a log entry.
		if(parentGate == null)
		{
			log.error("Parent gate not defined for "+host);
			return;
		}
		String parentHost = parentGate.getHost();
		int parentPort = parentGate.getPort();

		if(log.isDebugEnabled())
			log.debug(gid+" gate: "+host+":"+port+" commutinty "+gate.getKeyword());
        try
        {
        	context30xx = getSnmpContext(gate.getGateType(), host, port);
        	context35xx = getSnmpContext(parentGate.getGateType(), parentHost, parentPort);
        	// Must run before the port masks below are used, since it creates them from the port
        	// counts in the config.
        	takeConfig();

        	List<UserPortStatus> userList = loadUserList();
    		//заполняем для 30xx настройки
    		context = context30xx;
    		portMask = des30xxPortMask;

    		fixMac30xx(userList);

    		context = context35xx;
    		portMask = des35xxPortMask;

    		loadProfiles();
    		setDes35Options(userList);
        }
        catch(Exception ex)
        {
        	// Any SNMP or config failure is rethrown unchecked, so the whole sync aborts at the
        	// first error.
        	throw new RuntimeException(ex);
        }
    }


	private void setDes35Options(List<UserPortStatus> userList) throws Exception,
			InterruptedException
	{
		//создаем правила
		if(log.isDebugEnabled()) log.debug("Set 35xx binding..");
		// Bindings are fixed on the 35xx before any profiles are built.
		fixMac35xx(userList);

		log.debug("Set rules..");
		List<NeedProfile> needProfiles = new ArrayList<NeedProfile>();
		NeedProfile profile;
		NeedRule rule = null;
    	// Each open host gets a profile numbered by its own profileId, holding a single rule
    	// numbered 1.
    	for(MaskAddress openHost : openHosts)
    	{
    		//разрешащий исходящий профиль для каждого разрешенного адреса
        	profile = new NeedProfile(new IPProfile(des35xxModel, openHost.profileId, 2, "00 00 00 00", openHost.openMask, 1, "00 00", 1));
            //заворачиваем в него правило
            rule = new NeedRule(true, new IPRule(des35xxModel, 1, des30xxPortIn35xx, 2, "00 00 00 00", openHost.openAddress, 1, 0));
            profile.addRule(rule);
            //добавляем в массив подготовленных профилей
            needProfiles.add(profile);
    	}

        //создаем профайл разрешающий DHCP для каждого порта
        profile = new NeedProfile(new IPProfile(des35xxModel, des35xxProfile8pos, 1, "00 00 00 00", "00 00 00 00", 2, "FF FF", 5));
        //заворачиваем в него правило
        rule = new NeedRule(true, new IPRule(des35xxModel, 1, des30xxPortIn35xx, 2, "00 00 00 00", "FF FF FF FF", 5, 67));
        profile.addRule(rule);

        //создаем разрешающий профайл для каждого порта
        NeedProfile profile10 = new NeedProfile(new IPProfile(des35xxModel, des35xxProfile10pos, 3, "FF FF FF FF", "00 00 00 00", 1, "00 00", 1));
        //создаем запрещающий профайл (с ним не сработают сервисные правила)
        NeedProfile profile12 = new NeedProfile(new IPProfile(des35xxModel, des35xxProfile12pos, 3, "00 00 00 00", "00 00 00 00", 1, "00 00", 1));

        //Сервисное правило, защищающее свич. Запрещающий профайл с ним работать не будет
        rule = new NeedRule(true, new IPRule(des35xxModel, 1, des30xxPortIn35xx, 1, "00 00 00 00", "00 00 00 00", 1, 0));
        profile12.addRule(rule);

        //добавляем в массив подготовленных профайлов
        needProfiles.add(profile);
        needProfiles.add(profile10);
        needProfiles.add(profile12);

        //создаем правило, разрешающее пользователю доступ
        boolean needRule = false;
        // Every user port yields a rule whether or not it is wanted; needRule tells
        // createProfilesAndRules whether that rule should exist.
        for(UserPortStatus userPort : userList)
        {
        	//одна запись на порт
        	int ruleNumber = des30xxPortIn35xx*1000+userPort.port;
        	// A rule is wanted only when the user's status value is 0.
        	needRule = userPort.status.status.intValue() == 0;
            rule = new NeedRule(needRule, new IPRule(des35xxModel, ruleNumber, des30xxPortIn35xx, 2, userPort.ipAddr, "00 00 00 00", 1, 0));
            profile10.addRule(rule);
        }
    	//проверяем профили и правила
        createProfilesAndRules(needProfiles);
	}

	private void fixMac30xx(List<UserPortStatus> userList) throws Exception,
			InterruptedException
	{
		Set<String> macSet = new HashSet<String>();
		IPMacBinding30xx ipMacBinding = new IPMacBinding30xx(des30xxVlan, des30xxPortMask, macSet);

		// A walk from the top OID of the binding table reads the current bindings first. After the
		// wait, bind compares each user against them, and the second wait lets the changes it
		// sends finish.
		IpMacBindObserver observer = new IpMacBindObserver(ipMacBinding, ipMacBinding.getTopOid());
		sendNextPdu(ipMacBinding.getTopOid(), observer);
		waitResponse();

		//Проверяем привязки для указанных пользователей
		for(UserPortStatus userPort : userList)
		{
			ipMacBinding.bind(userPort, this);
		}
		waitResponse();
	}

	private void fixMac35xx(List<UserPortStatus> userList) throws Exception,
			InterruptedException
	{
		Set<String> macSet = new HashSet<String>();
		// Unlike the 30xx binding, it is keyed by the 35xx model and submodel rather than a VLAN,
		// and it uses the 35xx port mask.
		IPMacBinding35xx ipMacBinding = new IPMacBinding35xx(des35xxModel, des35xxSubModel, des35xxPortMask, macSet);
		IpMacBindObserver observer = new IpMacBindObserver(ipMacBinding, ipMacBinding.getTopOid());

		sendNextPdu(ipMacBinding.getTopOid(), observer);
		waitResponse();

		//Проверяем привязки для указанных пользователей
		for(UserPortStatus userPort : userList)
		{
			ipMacBinding.bind(userPort, this);
		}
		waitResponse();
	}

	private void takeConfig()
	{
		Preferences gateSetup = null;
		//30xx
		gateSetup = new DefaultSetup(gate.getConfig(), "\r\n");

		//uplink port
		des30xxPortIn35xx = gateSetup.getInt("uplink", 1);
		//port count in gate
		des30xxPorts = gateSetup.getInt("ports", 4);
		// The mask is sized from the port count in groups of 8 ports.
		des30xxPortMask = new PortMask(Utils.pageCount(des30xxPorts, 8));
		//set vlan
		des30xxVlan = gateSetup.getInt("vlan", des30xxVlan);
		//==========================
		//35xx
		gateSetup = new DefaultSetup(gate.getParent().getConfig(), "\r\n");
		//port count in gate
		des35xxPorts = gateSetup.getInt("ports", 4);
		des35xxPortMask = new PortMask(Utils.pageCount(des35xxPorts, 8));

		//берем настрайки из конфига типа gate'а 35xx
		Preferences gateTypeSetup = new DefaultSetup(gate.getParent().getGateType().getConfig(), "\r\n");
		// Model and submodel come only from the 35xx gate type's config, falling back to the
		// values the fields already hold.
		des35xxModel = gateTypeSetup.getInt("model", des35xxModel);
		des35xxSubModel = gateTypeSetup.getInt("sub.model", des35xxSubModel);
		// For each profile position, a value in the parent gate's own config wins. Otherwise the
		// gate type's config is used, and otherwise the current field value.
		des35xxProfile8pos = gateSetup.getInt("profile.8", gateTypeSetup.getInt("profile.8", des35xxProfile8pos));
		des35xxProfile10pos = gateSetup.getInt("profile.10", gateTypeSetup.getInt("profile.10", des35xxProfile10pos));
		des35xxProfile12pos = gateSetup.getInt("profile.12", gateTypeSetup.getInt("profile.12", des35xxProfile12pos));

		//Записываем разрешенные адреса: profileId:mask:address через ";"
		String openHost = gateSetup.get("open.host", gateTypeSetup.get("open.host", ""));
		StringTokenizer st = new StringTokenizer(openHost, ";");
		while(st.hasMoreTokens())
		{
			String token = st.nextToken().trim();
			String[] data = token.trim().split(":");
			// Entries without exactly three colon-separated parts are skipped without notice. The
			// mask and address are stored as dotted strings turned into byte-string form.
			if(data.length == 3)
			{
				MaskAddress maskAddress = new MaskAddress();
				maskAddress.profileId = Utils.parseInt(data[0]);
				maskAddress.openMask = Utils.bytesToString(Utils.convertIntToBytes(IPUtils.convertStringIPtoInt(data[1])));
				maskAddress.openAddress = Utils.bytesToString(Utils.convertIntToBytes(IPUtils.convertStringIPtoInt(data[2])));
				openHosts.add(maskAddress);
			}
		}
	}

	/**
	 * Feeds each varbind that a table walk returns to its NextTaker, together with the worker's
	 * current portMask, which is read when the response arrives rather than when the observer is
	 * built; getTopOid returns the OID the walk started from.
	 */
	class IpMacBindObserver extends NextObserver
	{
		private NextTaker nextTaker;
		private String topOid;

		public IpMacBindObserver(NextTaker nextTaker, String topOid)
		{
			this.nextTaker = nextTaker;
			this.topOid = topOid;
		}

		@Override
		protected void processResponse(varbind varBind)
		{
			String oid = varBind.getOid().toString();
		    nextTaker.takeData(Dlink30xx35xxGateWorker.this.portMask, oid, varBind);

		}

		@Override
		public String getTopOid()
		{
			return topOid;
		}
	}

}
