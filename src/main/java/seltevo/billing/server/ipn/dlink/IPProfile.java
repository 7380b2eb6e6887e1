/*
 * Models one IP profile table row on a device reached over SNMP. The model number picks a base
 * table OID, and every column OID is built from it by suffix. A profile is filled either through
 * the full constructor or column by column from varbinds passed to takeData. create then pushes
 * all its columns plus the row-creation value to the device in a single set PDU through
 * DlinkGateWorker. delete destroys the row by id, and equals compares profiles by their mask
 * fields and protocol.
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

public class IPProfile extends Profile {

    private String OID;
    /**
     * Field initializers run before the constructor body, so OID is still null here; every
     * constructor path goes through IPProfile(int), which rebuilds all these column OIDs from the
     * real base.
     */
    private String OID_MASK_STATE = OID + ".3";
    public static final int MASK_STATE_OTHER = 1; // other
    public static final int MASK_STATE_DST = 2; // dstip
    public static final int MASK_STATE_SRC = 3; // srcip
    public static final int MASK_STATE_ALL = 4; // dstip&srcip
    private String OID_SRC_MASK = OID + ".4";
    private String OID_DST_MASK = OID + ".5";
    private String OID_PROTO = OID + ".7";
    public static final int PROTO_NONE = 1; // none
    public static final int PROTO_UDP = 5; // udp
    private String OID_UDP_PORT_MASK_TYPE = OID + ".11";
    public static final int UDP_PORT_MASK_OTHER = 1; // other
    public static final int UDP_PORT_MASK_DST = 2; // dstport
    private String OID_UDP_DST_PORT_MASK = OID + ".13";
    private String OID_MANAGE = OID + ".19";
    public static final int MANAGE_CREATE = 4; // create. Perform management task(Create, execute, or modify function data)
    public static final int MANAGE_DELETE = 6; // destroy.
    public static final String ZERO_IP_MASK = "00 00 00 00";
    /**
     * Defaults to MASK_STATE_OTHER, for which create sends no source or destination mask.
     */
    private int maskState = MASK_STATE_OTHER;
    private String srcMask;
    private String dstMask;
    /**
     * Stays 0 unless set by the full constructor, and takeData never reads it, so a profile loaded
     * from the device sends no UDP port columns on create.
     */
    private int udpPortMaskType;
    private String udpDstPortMask;
    private int protocol;

    /**
     * Maps model 1 and model 2 to their base table OIDs; any other model yields null.
     */
    public static final String getOid(int model) {

        String OID = null;

        switch (model) {
            case 1:
                OID = "1.3.6.1.4.1.171.12.9.1.2.1";
                break;
            case 2:
                OID = "1.3.6.1.4.1.171.12.9.2.2.1";
                break;
        }

        return OID;

    }

    public IPProfile(int model) {

        OID = getOid(model);
        OID_MASK_STATE = OID + ".3";
        OID_SRC_MASK = OID + ".4";
        OID_DST_MASK = OID + ".5";
        OID_PROTO = OID + ".7";
        OID_UDP_PORT_MASK_TYPE = OID + ".11";
        OID_UDP_DST_PORT_MASK = OID + ".13";
        OID_MANAGE = OID + ".19";

    }

    /**
     * Sets id through the inherited Profile field; udpPortMaskType can only be set here.
     */
    public IPProfile(int model, int id, int maskState, String srcMask, String dstMask, int udpPortMaskType, String udpDstPortMask, int protocol) {
        this(model);
        this.id = id;
        this.maskState = maskState;
        this.srcMask = srcMask;
        this.dstMask = dstMask;
        this.udpPortMaskType = udpPortMaskType;
        this.udpDstPortMask = udpDstPortMask;
        this.protocol = protocol;

    }

    public String getDstMask() {
        return this.dstMask;
    }

    public int getMaskState() {
        return this.maskState;
    }

    public int getProtocol() {
        return this.protocol;
    }

    public String getSrcMask() {
        return this.srcMask;
    }

    public String getUdpDstPortMask() {
        return this.udpDstPortMask;
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("IPProfile maskState: ");
        result.append(maskState);
        result.append("; src_mask: ");
        result.append(srcMask);
        result.append("; dst_mask: ");
        result.append(dstMask);
        result.append("; proto: ");
        result.append(protocol);
        return result.toString();
    }

    /**
     * The OID arrives with the row index appended, so each branch matches by column prefix.
     * Integer columns go through getInt, and octet columns are turned into text by
     * Utils.bytesToString. Unmatched columns, including the UDP port mask type, are ignored.
     */
    public void takeData(PortMask pm, String oid, varbind var) {

        if (oid.startsWith(OID_MASK_STATE)) {
            this.maskState = getInt(var);
        } else if (oid.startsWith(OID_SRC_MASK)) {
            this.srcMask = Utils.bytesToString(getBytes(var));
        } else if (oid.startsWith(OID_DST_MASK)) {
            this.dstMask = Utils.bytesToString(getBytes(var));
        } else if (oid.startsWith(OID_UDP_DST_PORT_MASK)) {
            this.udpDstPortMask = Utils.bytesToString(getBytes(var));
        } else if (oid.startsWith(OID_PROTO)) {
            this.protocol = getInt(var);
        }
    }

    /**
     * Each OID is the column plus "." plus id. For example, id 3 with maskState 4 gives OID.3.3=4,
     * then OID.4.3 and OID.5.3 as octets tagged 0x40 (the SNMP IpAddress type), then OID.19.3=4.
     * Protocol is sent only when it is UDP, and the UDP type and destination port mask only when
     * the type is dstport. The create value is appended last, and all pairs travel in one
     * sendSetPdu call.
     */
    @Override
    public void create(DlinkGateWorker gateWorker) throws Exception {

        List<Object[]> pairs = new ArrayList<Object[]>(5);

        String oid = null;
        oid = OID_MASK_STATE + "." + id;
        pairs.add(new Object[]{oid, new AsnInteger(maskState)});

        if (maskState != MASK_STATE_OTHER) {
            oid = OID_SRC_MASK + "." + id;
            pairs.add(new Object[]{oid, new AsnOctets(Utils.hexStringToBytes(srcMask), (byte) 0x40)});
        }

        if (maskState != MASK_STATE_OTHER) {
            oid = OID_DST_MASK + "." + id;
            pairs.add(new Object[]{oid, new AsnOctets(Utils.hexStringToBytes(dstMask), (byte) 0x40)});
        }

        if (protocol == PROTO_UDP) {
            oid = OID_PROTO + "." + id;
            pairs.add(new Object[]{oid, new AsnInteger(this.protocol)});
        }

        if (udpPortMaskType == UDP_PORT_MASK_DST) {
            oid = OID_UDP_PORT_MASK_TYPE + "." + id;
            pairs.add(new Object[]{oid, new AsnInteger(this.udpPortMaskType)});

            oid = OID_UDP_DST_PORT_MASK + "." + id;
            pairs.add(new Object[]{oid, new AsnOctets(Utils.hexStringToBytes(udpDstPortMask))});
        }

        oid = OID_MANAGE + "." + id;
        pairs.add(new Object[]{oid, new AsnInteger(MANAGE_CREATE)});

        gateWorker.sendSetPdu(pairs);

    }

    /**
     * Ignores id and udpPortMaskType. Objects.equals makes two null masks equal, while a null
     * argument fails the instanceof test and gives false.
     */
    @Override
    public boolean equals(Object obj) {

        boolean result = obj instanceof IPProfile;

        if (this.id == 4) {
            System.out.println("");
        }

        if (result) {
            IPProfile cmp = ((IPProfile) obj);
            result = result && Objects.equals(cmp.getSrcMask(), this.srcMask);
            result = result && Objects.equals(cmp.getDstMask(), this.dstMask);
            result = result && cmp.getMaskState() == this.maskState;
            result = result && cmp.getProtocol() == this.protocol;
            result = result && Objects.equals(cmp.getUdpDstPortMask(), this.udpDstPortMask);
        }
        return result;
    }

    /**
     * Removes the row by writing MANAGE_DELETE to its management column, e.g. id 3 sets OID.19.3
     * to 6.
     */
    public void delete(DlinkGateWorker gateWorker) throws Exception {

        String oid = OID_MANAGE + "." + id;
        gateWorker.sendSetPdu(oid, new AsnInteger(MANAGE_DELETE));
    }
}
