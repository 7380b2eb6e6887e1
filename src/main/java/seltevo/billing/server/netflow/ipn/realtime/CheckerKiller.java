/*
 * Declares a Thread subclass that adds no fields or methods.
 */
package seltevo.billing.server.netflow.ipn.realtime;

public class CheckerKiller extends Thread {


}
