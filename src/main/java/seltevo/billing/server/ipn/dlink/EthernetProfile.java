/*
 * Models one access-profile entry on a switch: a filter type, source and destination masks, and an
 * ethernet-type flag. The constructor picks an OID root from the model family and builds each
 * column OID from it. takeData fills the fields from SNMP varbinds read from the switch, so an
 * instance can mirror an existing profile and be compared with a wanted one through equals. create
 * writes the row in one SET PDU, and delete sends the delete command to the management column for
 * this id.
 */
package seltevo.billing.server.ipn.dlink;

import seltevo.billing.server.ipn.DlinkGateWorker;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;

import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.varbind;

public class EthernetProfile extends Profile {
	
	private String OID;
	private String OID_FILTER_TYPE;
	public static final int FILTER_TYPE_OTHER = 1;
	public static final int FILTER_TYPE_SRC_MAC = 3;
	private String OID_SRC_MASK;
	private String OID_DST_MASK;
	private String OID_ETHERNET_TYPE;
	public static final int ETHERNET_TYPE_ENABLE = 1;
	public static final int ETHERNET_TYPE_DISABLE = 2;
	private String OID_MANAGE;
	public static final int MANAGE_DELETE = 6;
	public static final int MANAGE_CREATE = 4;
	public static final String ZERO_MAC_MASK = "00 00 00 00 00 00";
	
	private int filterType;
    private String srcMask;
    private String dstMask;
    private int useTypeFiler;
    
    /**
     * Returns null for an unknown model; every column OID built from it then starts with the text
     * "null".
     */
    public static final String getOid(int model){
		String OID = null;
		switch (model) {
		case DlinkModels.DES_35:
			OID = "1.3.6.1.4.1.171.12.9.1.1.1";
			break;
		case DlinkModels.DES_38:
			OID = "1.3.6.1.4.1.171.12.9.2.1.1";
			break;
		}
		return OID;
	}
    
    /**
     * Sets only the column OIDs; id and the data fields keep their defaults until takeData or the
     * full constructor sets them.
     */
    public EthernetProfile(int model){
    	OID = getOid(model);
    	OID_FILTER_TYPE = OID + ".3";
		OID_SRC_MASK = OID + ".4";
		OID_DST_MASK = OID + ".5";
		OID_ETHERNET_TYPE = OID + ".7";
		OID_MANAGE = OID + ".8";
    }
    
	public EthernetProfile(int model, int id, int filterType, String srcMask, String dstMask, int typeFilter) {
		this(model);
		this.id = id;
		this.filterType = filterType;
		this.srcMask = srcMask;
		this.dstMask = dstMask;
		this.useTypeFiler = typeFilter;
	}

	public String getDstMask() {
		return dstMask;
	}

	public int getFilterType() {
		return filterType;
	}

	public String getSrcMask() {
		return srcMask;
	}

	public int getUseTypeFiler() {
		return useTypeFiler;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Only the two masks and the ethernet-type flag are compared, so profiles with different
		// ids or filter types can be equal. A null mask here gives false, but a null mask in the
		// other object throws NullPointerException.
		boolean result = obj instanceof EthernetProfile;
		if(result){
			EthernetProfile cmp = (EthernetProfile)obj;
			result = result && cmp.getSrcMask().equals(srcMask);
			result = result && cmp.getDstMask().equals(dstMask);
			result = result && (cmp.getUseTypeFiler() == useTypeFiler);
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("EthernetProfile src_mask: ");
		result.append(srcMask);
		result.append("; dst_mask: ");
		result.append(dstMask);
		result.append("; type_filter: ");
		result.append(useTypeFiler);
		result.append("\nRules:\n");
		// Rules come from the inherited rule map and are listed in its iteration order, one per
		// line.
		for(Rule rule: getRuleMap().values()){
			result.append(rule.toString());
			result.append("\n");
		}
		return result.toString();
	}
	
	@Override
	public void takeData(PortMask portMask, String oid, varbind varBind) {
		// Matching is by OID prefix, because the varbind OID ends with the row index after the
		// column number; the filter-type and manage columns are not read back.
		if(oid.startsWith(OID_SRC_MASK))
			srcMask = Utils.bytesToString(getBytes(varBind));
		else if(oid.startsWith(OID_DST_MASK))
			dstMask = Utils.bytesToString(getBytes(varBind));
		else if(oid.startsWith(OID_ETHERNET_TYPE))
			useTypeFiler = getInt(varBind);
	}
	
	@Override
    public void create(DlinkGateWorker gateWorker) throws Exception {
		List<Object[]> pairs = new ArrayList<Object[]>(5);
		String oid = null;
		
		// Each column OID gets the profile id appended as the row index; for example, id 5 on
		// DES_35 gives 1.3.6.1.4.1.171.12.9.1.1.1.3.5 for the filter type.
		oid = OID_FILTER_TYPE + "." + id;
		pairs.add(new Object[] {oid, new AsnInteger(filterType)});
		
		// The source mask is sent only when the filter type is not FILTER_TYPE_OTHER; this method
		// never sends the destination mask.
		if(filterType != FILTER_TYPE_OTHER){
			oid = OID_SRC_MASK + "." + id;
			pairs.add(new Object[] {oid, new AsnOctets(Utils.hexStringToBytes(srcMask))});
		}		
		oid = OID_ETHERNET_TYPE + "." + id;
		pairs.add(new Object[] {oid, new AsnInteger(useTypeFiler)});
		
		// The management column with MANAGE_CREATE is the last pair in the PDU, after all the data
		// columns.
		oid = OID_MANAGE + "." + id;
		pairs.add(new Object[] {oid, new AsnInteger(MANAGE_CREATE)});		
		gateWorker.sendSetPdu(pairs);
	}
    
	@Override
	public void delete(DlinkGateWorker gateWorker) throws Exception {
		// Deleting needs only the row index; no other field of the profile is used.
		String oid = OID_MANAGE + "." + id;
		gateWorker.sendSetPdu(oid, new AsnInteger(MANAGE_DELETE));
	}
	
}
