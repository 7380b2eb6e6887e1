/*
 * Holds the gate id, gate type id and owning gate panel that concrete contract rule editors need;
 * subclasses send gateId with their requests and call contractGates.showGates to return to the
 * gate list.
 */
package seltevo.billing.module.services.ipn.editor;

import seltevo.billing.module.common.BGPanel;
import seltevo.billing.module.services.ipn.ContactGatePanel;

abstract public class ContractRuleEditorPanel extends BGPanel
{
    protected String gateId;
    protected String gateTypeId;
    protected ContactGatePanel contractGates;

    public void setContractGates(ContactGatePanel contractGates)
    {
        this.contractGates = contractGates;
    }

    public void setGateId(String gateId)
    {
        this.gateId = gateId;
    }

    public void setGateTypeId(String gateTypeId)
    {
        this.gateTypeId = gateTypeId;
    }
}
