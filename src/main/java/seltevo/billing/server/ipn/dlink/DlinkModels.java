/*
 * Integer codes for switch model families, used by other classes to pick the SNMP OID roots for
 * that family.
 */
package seltevo.billing.server.ipn.dlink;

public class DlinkModels {
	
	public static final int DES_35		= 1;
	public static final int DES_38		= 2;

}
