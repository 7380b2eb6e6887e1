/*
 * Contract status codes; the gate workers treat any value above STATUS_OPEN as not open.
 */
package seltevo.billing.common.module.ipn;

public class IPNContractStatus {

    public static final int STATUS_OPEN = 0;
    public static final int STATUS_CLOSED = 1;
    public static final int STATUS_LOCK = 2;
    public static final int STATUS_REMOVED = 3;
    public static final int STATUS_HARD_LOCK = 4;

}
