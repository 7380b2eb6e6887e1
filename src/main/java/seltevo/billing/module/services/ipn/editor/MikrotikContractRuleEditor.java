/*
 * Contract rule editor that generates its commands with the MikrotikGenerateRule server action.
 */
package seltevo.billing.module.services.ipn.editor;

public class MikrotikContractRuleEditor extends ManadContractRuleEditor {

    @Override
    protected String getGenerateAction() {
        return "MikrotikGenerateRule";
    }
}
