/*
 * Plain holder pairing an address and port range with ids, an interface and two ServiceFinder
 * references.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.server.ipn.bean.ServiceFinder;

public class CalculateAddressRange {
    public long address1;
    public int port1;
    public long address2;
    public int port2;
    public int id;
    public int cid;
    public int iface;
    public ServiceFinder serviceFinder;
    public ServiceFinder personalServiceFinder;
}
