/*
 * Exposes the inherited load-package action under this package, adding nothing.
 */
package seltevo.billing.server.ipn.action;

public class ActionGetNeedLoadMenuItems
    extends seltevo.billing.server.load.action.ActionGetNeedLoadMenuItems
{

}
