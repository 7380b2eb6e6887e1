/*
 * Base for objects filled from SNMP varbinds: subclasses route each varbind by its OID in
 * takeData. The helpers unwrap values by casting, so a varbind of the other ASN type throws
 * ClassCastException.
 */
package seltevo.billing.server.ipn.dlink;

import uk.co.westhawk.snmp.stack.AsnInteger;
import uk.co.westhawk.snmp.stack.AsnOctets;
import uk.co.westhawk.snmp.stack.varbind;

public abstract class NextTaker {

    public abstract void takeData(PortMask pm, String oid, varbind var);

    protected int getInt(varbind var) {
        AsnInteger val = (AsnInteger) var.getValue();
        return val.getValue();

    }

    protected byte[] getBytes(varbind var) {
        AsnOctets val = (AsnOctets) var.getValue();
        return val.getBytes();
    }
}
