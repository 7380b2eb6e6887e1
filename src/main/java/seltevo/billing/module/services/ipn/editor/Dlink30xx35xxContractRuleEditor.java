/*
 * The same DLink editor, but the table header is built from "dlink_ip_mac_port" instead of
 * "dlink_ip_port".
 */
package seltevo.billing.module.services.ipn.editor;

public class Dlink30xx35xxContractRuleEditor
    extends DlinkContractRuleEditor
{
    public Dlink30xx35xxContractRuleEditor()
    {
    }

    @Override
    protected String getTableName()
    {
        return "dlink_ip_mac_port";
    }
}
