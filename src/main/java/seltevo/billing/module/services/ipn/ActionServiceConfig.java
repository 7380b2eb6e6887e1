/*
 * An empty configuration type for the ipn module's action service.
 */
package seltevo.billing.module.services.ipn;

import seltevo.billing.module.services.ActionServiceConfigBase;

public class ActionServiceConfig extends ActionServiceConfigBase {
}
