/*
 * Models one rule inside an access profile: a port, a permit or deny type, source and destination
 * MAC masks, and an ethernet type. The constructor builds the column OIDs from a root chosen by
 * model. takeData fills the fields from varbinds walked from the switch. createRule writes every
 * field in one SET PDU indexed by profile id and rule id, and deleteRule removes that row. equals
 * lets a rule read from the switch be matched against a wanted one.
 */
package seltevo.billing.server.ipn.dlink;

import seltevo.billing.server.ipn.DlinkGateWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.common.Utils;

import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.varbind;

public class EthernetRule extends Rule {
	
	private String OID;
	private String OID_TYPE;
    private String OID_SRC_MAC;
    private String OID_DST_MAC;
    private String OID_ETHERNET_TYPE;
    public static final String ETHERNET_TYPE_ARP = "08 06";
    private String OID_MANAGE;
    public static final int MANAGE_CREATE = 4;
    public static final int MANAGE_DELETE = 6;
    public static final int TYPE_DENY = 1;
    public static final int TYPE_PERMIT = 2;
    private String OID_PORT;
    
    /**
     * Returns null for any other model; every column OID built from it then starts with the text
     * "null".
     */
    public static final String getOid(int model){
		String OID = null;
		switch (model) {
		case DlinkModels.DES_35:
			OID = "1.3.6.1.4.1.171.12.9.2.1.1";
			break;
		case DlinkModels.DES_38:
			OID = "1.3.6.1.4.1.171.12.9.3.1.1";
			break;
		}
		return OID;
	}

	private int port;
	private int type;
    private String srcMask;
    private String dstMask;
    private String ethernetType;
    
    public EthernetRule(int model){
    	OID = getOid(model);
		// The column numbers differ from EthernetProfile: the type is .13, the port is .14 and the
		// management column is .15.
		OID_TYPE = OID + ".13";
		OID_SRC_MAC = OID + ".4";
        OID_DST_MAC = OID + ".5";
        OID_ETHERNET_TYPE = OID + ".7";
        OID_MANAGE = OID + ".15";
        OID_PORT = OID + ".14";
    }
    
	public EthernetRule(int model, int id, int port, int type, String srcMac, String dstMac, String ethernetType) {
		this(model);
		this.id = id;
		this.port = port;
		this.type = type;
		srcMask = srcMac;
		dstMask = dstMac;
		this.ethernetType = ethernetType;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Rule type and id are not compared, so a permit rule and a deny rule with the same port
		// and masks are equal. ethernetType is compared with Objects.equals, so null matches null.
		boolean result = obj instanceof EthernetRule;
		if(result){
			EthernetRule cmp = (EthernetRule)obj;
			result = result && (cmp.port == port);
			result = result && cmp.srcMask.equals(srcMask);
			result = result && cmp.dstMask.equals(dstMask);
			result = result && Objects.equals(cmp.ethernetType, ethernetType);
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("EthernetRule");
		result.append(" port=");
		result.append(port);
		result.append("; srcMask=");
		result.append(srcMask);
		result.append("; dstMask=");
		result.append(dstMask);
		result.append("; ethernetType=");
		result.append(ethernetType);
		return result.toString();
	}
	
	@Override
	public void takeData(PortMask portMask, String oid, varbind varBind) {
		// The port arrives as a bitmask and portMask turns it into a single port number; the masks
		// and the ethernet type become strings through Utils.bytesToString.
		if(oid.startsWith(OID_PORT))
			port = portMask.maskToPort(getBytes(varBind));
		else if(oid.startsWith(OID_ETHERNET_TYPE))
			ethernetType = Utils.bytesToString(getBytes(varBind));
		else if(oid.startsWith(OID_SRC_MAC))
			srcMask = Utils.bytesToString(getBytes(varBind));
		else if(oid.startsWith(OID_DST_MAC))
			dstMask = Utils.bytesToString(getBytes(varBind));
		else if(oid.startsWith(OID_TYPE))	
			type = getInt(varBind);
	}
	
	@Override
	public void createRule(int profile, DlinkGateWorker gateWorker, PortMask portMask) throws Exception {
		// The row index is the profile id followed by the rule id; profile 2 and rule 7 give the
		// suffix 2.7, so the source MAC column becomes OID + ".4.2.7".
		String id = profile + "." + this.id;
		List<Object[]> pairs = new ArrayList<Object[]>(5);
		String oid = null;
		oid = OID_SRC_MAC + "." + id;
		pairs.add(new Object[] {oid, new AsnOctets(Utils.hexStringToBytes(srcMask))});
		oid = OID_DST_MAC + "." + id;
		pairs.add(new Object[] {oid, new AsnOctets(Utils.hexStringToBytes(dstMask))});
		oid = OID_PORT + "." + id;
		// portToMask turns the single port number into the bitmask form, the reverse direction of
		// the maskToPort call in takeData.
		pairs.add(new Object[] {oid, new AsnOctets(portMask.portToMask(port))});
		oid = OID_TYPE + "." + id;
		pairs.add(new Object[] {oid, new AsnInteger(type)});
		oid = OID_ETHERNET_TYPE + "." + id;
		// Unlike EthernetProfile.create, every field is sent, including the destination MAC, and
		// the create command closes the PDU.
		pairs.add(new Object[] {oid, new AsnOctets(Utils.hexStringToBytes(ethernetType))});		
		oid = OID_MANAGE + "." + id;
		pairs.add(new Object[] {oid, new AsnInteger(MANAGE_CREATE)});		
		gateWorker.sendSetPdu(pairs);
	}
	
	@Override
	public void deleteRule(int profile, DlinkGateWorker gateWorker) throws Exception {
		// The row is addressed by profile id and rule id only.
		String oid = OID_MANAGE + "."+ profile + "." + id;
		gateWorker.sendSetPdu(oid, new AsnInteger(MANAGE_DELETE));
	}
	
}
