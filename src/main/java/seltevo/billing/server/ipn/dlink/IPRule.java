/*
 * Models one rule row inside a profile, addressed by the two-part index profile.rule. The model
 * number selects the base table OID, and the constructor derives each column OID from it. Rows
 * read back from the device are rebuilt through takeData, which turns the port bitmask into a
 * number via PortMask. createRule writes masks, type, port bitmask, destination port and the
 * create value in one set PDU, and deleteRule destroys the row.
 */
package seltevo.billing.server.ipn.dlink;

import seltevo.billing.server.ipn.DlinkGateWorker;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;

import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.varbind;

public class IPRule extends Rule {

    private String OID;
    private String OID_TYPE;
    private String OID_SRC_IP;
    private String OID_DST_IP;
    private String OID_PORT;
    private String OID_DST_PORT;
    private String OID_MANAGE;
    public static final int MANAGE_DELETE = 6;  // destroy. Perform management task(Create, execute, or modify function data)
    public static final int MANAGE_CREATE = 4; // create.
    public static final int TYPE_PERMIT = 2;
    public static final int TYPE_DENY = 1;
    public static final int PROTO_NONE = 1; // none
    public static final int PROTO_UDP = 5; // udp
    private String srcMask;
    private String dstMask;
    private int dstPort;
    private int type;

    public static final String getOid(int model) {

        String OID = null;

        switch (model) {
            case 1:
                OID = "1.3.6.1.4.1.171.12.9.2.2.1";
                break;
            case 2:
                OID = "1.3.6.1.4.1.171.12.9.3.2.1";
                break;
        }

        return OID;

    }

    public IPRule(int model) {

        OID = getOid(model);
        OID_TYPE = OID + ".20";
        OID_SRC_IP = OID + ".4";
        OID_DST_IP = OID + ".5";
        OID_PORT = OID + ".21";
        OID_DST_PORT = OID + ".11";
        OID_MANAGE = OID + ".22";

    }

    /**
     * Stores id and port in the inherited Rule fields.
     */
    public IPRule(int model, int id, int port, int type, String srcMask, String dstMask, int proto, int dstPort) {
        this(model);
        this.id = id;
        this.port = port;
        this.type = type;
        this.srcMask = srcMask;
        this.dstMask = dstMask;
        this.dstPort = dstPort;
    }

    /**
     * Matches by column prefix, since the OID carries the profile.rule index. The port column
     * yields the first set bit of the mask as a 1-based number, and the rule type is not read
     * back.
     */
    public void takeData(PortMask pm, String oid, varbind var) {

        if (oid.startsWith(OID_PORT)) {
            AsnOctets val = (AsnOctets) var.getValue();
            this.port = pm.maskToPort(val.getBytes());
        } else if (oid.startsWith(OID_SRC_IP)) {
            AsnOctets val = (AsnOctets) var.getValue();
            this.srcMask = Utils.bytesToString(val.getBytes());
        } else if (oid.startsWith(OID_DST_IP)) {
            AsnOctets val = (AsnOctets) var.getValue();
            this.dstMask = Utils.bytesToString(val.getBytes());
        } else if (oid.startsWith(OID_DST_PORT)) {
            AsnInteger val = (AsnInteger) var.getValue();
            this.dstPort = val.getValue();
        }
    }

    /**
     * The index joins profile and rule id, e.g. profile 2 and rule 5 give OID.4.2.5 for the source
     * mask and OID.22.2.5 for the create value. The port is sent as a bitmask, so with a 4-byte
     * PortMask port 10 becomes 00 40 00 00.
     */
    @Override
    public void createRule(int profile, DlinkGateWorker gateWorker, PortMask pm) throws Exception {

        String id = profile + "." + this.id;
        List<Object[]> pairs = new ArrayList<Object[]>(5);
        String oid = null;
        oid = OID_SRC_IP + "." + id;
        pairs.add(new Object[]{oid, new AsnOctets(Utils.hexStringToBytes(srcMask), (byte) 0x40)});
        oid = OID_DST_IP + "." + id;
        pairs.add(new Object[]{oid, new AsnOctets(Utils.hexStringToBytes(dstMask), (byte) 0x40)});

        oid = OID_TYPE + "." + id;
        pairs.add(new Object[]{oid, new AsnInteger(this.type)});

        oid = OID_PORT + "." + id;
        pairs.add(new Object[]{oid, new AsnOctets(pm.portToMask(this.port))});

        oid = OID_DST_PORT + "." + id;
        pairs.add(new Object[]{oid, new AsnInteger(this.dstPort)});

        oid = OID_MANAGE + "." + id;
        pairs.add(new Object[]{oid, new AsnInteger(MANAGE_CREATE)});

        gateWorker.sendSetPdu(pairs);

    }

    /**
     * Needs the owning profile id because rule rows are indexed by profile.rule.
     */
    @Override
    public void deleteRule(int profile, DlinkGateWorker gateWorker) throws Exception {
        String oid = OID_MANAGE + "." + profile + "." + id;
        gateWorker.sendSetPdu(oid, new AsnInteger(MANAGE_DELETE));
    }
}
