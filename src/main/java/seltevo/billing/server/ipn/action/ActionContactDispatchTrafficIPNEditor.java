/*
 * Empty subclass whose request handling all comes from ActionContractDispatchBaseEditor.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.server.contract.action.ActionContractDispatchBaseEditor;

public class ActionContactDispatchTrafficIPNEditor extends ActionContractDispatchBaseEditor
{

}
