/*
 * Binds a user's IP address to a MAC and a port on a switch through an IP-MAC binding table chosen
 * by model. The constructor picks the table root from the model and sub-model. During a walk under
 * getTopOid, takeData fills the shared macSet from the table's MAC column. bind then uses that set
 * and the user's status to send either the single value 6 to the row's status column or a full new
 * row.
 */
package seltevo.billing.server.ipn.dlink;

import seltevo.billing.server.ipn.Dlink30xx35xxGateWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.common.Utils;

import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.varbind;

public class IPMacBinding35xx extends NextTaker{

	private String oidBinding;
	private PortMask portMask;
	private Set<String> macSet;
	
	public IPMacBinding35xx(int model, int subModel, PortMask portMask, Set<String> macSet) {
		super();
		this.portMask = portMask;
		this.macSet = macSet;
		// If the model or sub-model does not match, oidBinding stays null and every OID built
		// later starts with the text "null".
		if(model == DlinkModels.DES_35) {
			switch (subModel) {
			case DlinkSubModels.DES_3526:
			case DlinkSubModels.DES_3526DC:
				oidBinding = "1.3.6.1.4.1.171.11.64.1.2.7";
				break;
			case DlinkSubModels.DES_3550:
				oidBinding = "1.3.6.1.4.1.171.11.64.2.2.7";
				break;
			}
		}
		else if(model == DlinkModels.DES_38) {
			switch (subModel) {
			case DlinkSubModels.DES_3828:
				oidBinding = "1.3.6.1.4.1.171.11.69.1.2.7";
				break;
			case DlinkSubModels.DES_3828DC:
				oidBinding = "1.3.6.1.4.1.171.11.69.2.2.7";
				break;
			case DlinkSubModels.DES_3828P:
				oidBinding = "1.3.6.1.4.1.171.11.69.3.2.7";
				break;
			case DlinkSubModels.DES_3852:
				oidBinding = "1.3.6.1.4.1.171.11.69.4.2.7";		
				break;
			}
		}
	}

	public String getTopOid() {
		return oidBinding;
	}
	
	public void bind(UserPortStatus userPort, Dlink30xx35xxGateWorker gateWorker) throws Exception {
		List<Object[]> pairs = new ArrayList<Object[]>(5);
		String oid = null;
		if (userPort.status.status.intValue() == 3) {
			if(macSet.contains(userPort.macAddr)) {
				// Rows are indexed by the IP address converted with convertHexToOid, so ipAddr
				// must hold hex octets; for example, "C0 A8 00 01" gives the index 192.168.0.1.
				oid = oidBinding + ".2.1.3."+DlinkUtils.convertHexToOid(userPort.ipAddr);
				pairs.add(new Object[] {oid, new AsnInteger(6)});
			}
		}
		// For a status other than 3 and an unknown MAC, one PDU writes 4 to column 3, the port
		// mask to column 4, the MAC bytes to column 2 and 1 to column 6. It also writes 2 to
		// column .1.1.2, which is indexed by the port number instead of the IP. Any other
		// combination sends nothing.
		if (userPort.status.status.intValue() != 3 && !macSet.contains(userPort.macAddr)) {
			oid = oidBinding + ".2.1.3."+DlinkUtils.convertHexToOid(userPort.ipAddr);
			pairs.add(new Object[] {oid, new AsnInteger(4)});
			oid = oidBinding + ".2.1.4."+DlinkUtils.convertHexToOid(userPort.ipAddr);
			pairs.add(new Object[] {oid, new AsnOctets(portMask.portToMask(userPort.port))});
			oid = oidBinding + ".2.1.2."+DlinkUtils.convertHexToOid(userPort.ipAddr);
			pairs.add(new Object[] {oid, new AsnOctets(Utils.hexStringToBytes(userPort.macAddr))});
			oid = oidBinding + ".2.1.6."+DlinkUtils.convertHexToOid(userPort.ipAddr);
			pairs.add(new Object[] {oid, new AsnInteger(1)});
			oid = oidBinding + ".1.1.2."+userPort.port;
			pairs.add(new Object[] {oid, new AsnInteger(2)});
		}
		if (pairs.size() > 0) {
			gateWorker.sendSetPdu(pairs);
		}
	}
	
	@Override
	public void takeData(PortMask portMask, String oid, varbind varBind) {
		// Only the MAC column .2.1.2 is read; each octet value is formatted by Utils.bytesToString
		// and added to macSet.
		String oidStart = oidBinding+".2.1.2.";
		System.out.println("!!!"+oid);
		if(oid.startsWith(oidStart) && varBind.getValue() instanceof AsnOctets) {
			AsnOctets value = (AsnOctets) varBind.getValue();
			macSet.add(Utils.bytesToString(value.getBytes()));
			System.out.println("MAC!!! "+Utils.bytesToString(value.getBytes()));
		}
	}

}
