/*
 * Holds a profile id with a mask and address, both defaulting to "FF FF FF FF".
 */
package seltevo.billing.server.ipn.dlink;

public class MaskAddress {

    public int profileId;
    public String openMask = "FF FF FF FF";
    public String openAddress = "FF FF FF FF";
}
