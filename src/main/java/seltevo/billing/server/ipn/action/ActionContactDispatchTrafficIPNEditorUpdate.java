/*
 * Empty subclass that takes all request handling from ActionContractDispatchBaseEditorUpdate and
 * overrides nothing.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.server.contract.action.ActionContractDispatchBaseEditorUpdate;

public class ActionContactDispatchTrafficIPNEditorUpdate extends ActionContractDispatchBaseEditorUpdate
{

}
