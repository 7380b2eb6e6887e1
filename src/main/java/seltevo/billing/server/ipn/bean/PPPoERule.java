/*
 * Holds one PPPoE rule of a login: rule type id, VRF id, IP address and nets text, as filled by
 * PPPoEUtils.parseRule from one semicolon-separated entry.
 */
package seltevo.billing.server.ipn.bean;

public class PPPoERule
{
    private int ruleTypeId;
    private String ip;
    private String nets;
    private int vrfId;

    public int getVrfId()
    {
        return vrfId;
    }

    public void setVrfId(int vrfId)
    {
        this.vrfId = vrfId;
    }

    public String getNets()
    {
        return nets;
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public void setNets(String nets)
    {
        this.nets = nets;
    }

    public int getRuleTypeId()
    {
        return ruleTypeId;
    }

    public void setRuleTypeId(int ruleId)
    {
        this.ruleTypeId = ruleId;
    }

}
