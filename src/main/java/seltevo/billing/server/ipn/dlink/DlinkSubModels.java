/*
 * Integer codes for switch sub-models; the codes are unique only within one family, so DES_3526
 * and DES_3828 both have the value 1.
 */
package seltevo.billing.server.ipn.dlink;

public class DlinkSubModels {
	
	public static final int DES_3526	= 1;
	public static final int DES_3526DC	= 2;
	public static final int DES_3550	= 3;
	
	public static final int DES_3828	= 1;
	public static final int DES_3828DC	= 2;
	public static final int DES_3828P	= 3;
	public static final int DES_3852	= 4;

}
