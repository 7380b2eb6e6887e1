/*
 * Checked exception with no members beyond those inherited from Exception.
 */
package seltevo.billing.server.ipn;

public class BGMethodNotFoundException extends Exception {
}
