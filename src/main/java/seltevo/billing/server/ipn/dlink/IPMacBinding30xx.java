/*
 * Manages MAC entries in a switch's bridge forwarding table for one VLAN. During a walk under
 * getTopOid, takeData adds to the shared macSet every MAC whose status column holds 3. bind then
 * checks the user's status against that set and sends at most one SET PDU: it writes 2 to the
 * status of a MAC already present, or it writes the port mask and status 3 for a MAC not yet
 * present.
 */
package seltevo.billing.server.ipn.dlink;

import seltevo.billing.server.ipn.Dlink30xx35xxGateWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.AsnObject;
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.varbind;

public class IPMacBinding30xx extends NextTaker {
	
	private static final String OID_30xx_MAC_FORWARD = "1.3.6.1.2.1.17.7";
	private static final String OID_30xx_MAC_FORWARD_PORT_MIDDLE = "1.3.1.1.3";
	private static final String OID_30xx_MAC_FORWARD_MIDDLE = "1.3.1.1.4";
	
	/**
	 * The default VLAN of 1 is always replaced by the constructor argument.
	 */
	private int des30xxVlan = 1;
	private PortMask des30xxPortMask;
	/**
	 * The caller's set is kept by reference and filled by takeData, so bind only sees MACs that
	 * were collected before it runs.
	 */
	private Set<String> macSet;
	
	public IPMacBinding30xx(int vlan, PortMask portMask, Set<String> macSet){
		super();
		des30xxVlan = vlan;
		des30xxPortMask = portMask;
		this.macSet = macSet;
	}
	
	public void bind(UserPortStatus userPort, Dlink30xx35xxGateWorker gateWorker) throws Exception {
		String oid = null;
		List<Object[]> pairs = new ArrayList<Object[]>(5);
		
		// Status 3 with a known MAC writes 2 to that MAC's status column. The OID is the table
		// prefix, the VLAN, the MAC as six decimal parts, and a trailing 0.
		if (userPort.status.status.intValue() == 3) {
			if(macSet.contains(userPort.macAddr)) {
				oid = OID_30xx_MAC_FORWARD+"."+OID_30xx_MAC_FORWARD_MIDDLE+"."+des30xxVlan+"."+DlinkUtils.convertHexToOid(userPort.macAddr)+"."+0;
				pairs.add(new Object[] {oid, new AsnInteger(2)});
			}
		}
		
		// Any other status with an unknown MAC writes the port column first and then status 3.
		// Status 3 with an unknown MAC, or another status with a known MAC, adds no pairs, so
		// nothing is sent.
		if (userPort.status.status.intValue() != 3 && !macSet.contains(userPort.macAddr)) {
			oid = OID_30xx_MAC_FORWARD+"."+OID_30xx_MAC_FORWARD_PORT_MIDDLE+"."+des30xxVlan+"."+DlinkUtils.convertHexToOid(userPort.macAddr)+"."+0;
			// The port is encoded with portToReverseMask here, while the 35xx binding uses
			// portToMask.
			pairs.add(new Object[] {oid, new AsnOctets(des30xxPortMask.portToReverseMask(userPort.port))});
			
			oid = OID_30xx_MAC_FORWARD+"."+OID_30xx_MAC_FORWARD_MIDDLE+"."+des30xxVlan+"."+DlinkUtils.convertHexToOid(userPort.macAddr)+"."+0;
			pairs.add(new Object[] {oid, new AsnInteger(3)});
		}
		
		if (pairs.size() > 0)
			gateWorker.sendSetPdu(pairs);
	}

	public String getTopOid() {
		return OID_30xx_MAC_FORWARD;
	}
	
	@Override
	public void takeData(PortMask portMask, String oid, varbind varBind) {
		String oidStart = OID_30xx_MAC_FORWARD+"."+OID_30xx_MAC_FORWARD_MIDDLE+"."+des30xxVlan+".";
		AsnObject value = varBind.getValue();
		// Only the status column matches oidStart, and only an integer whose text is "3" marks a
		// MAC; rows with other VLANs or other values are skipped.
		if(oid.startsWith(oidStart) && value instanceof AsnInteger && value.toString().equals("3")){
			// the OID tail is the MAC address followed by ".0"
			String macAddress = oid.substring(oidStart.length(), oid.length()-2);
			// The decimal MAC parts are turned back into hex with convertOidToHex before being
			// added to the set.
			macSet.add(DlinkUtils.convertOidToHex(macAddress));
		}
	}

}
