/*
 * Mutable holder for one rule type change entry, with a getter and setter per field and no checks.
 * Setting typeId or userId does not update ruleTypeName or userName; each name is a separate field
 * that the caller fills. setDate stores the given Date reference, so changing that Date later also
 * changes this entry.
 */
package ru.seltevo.bgbilling.modules.ipn.common.bean;

import java.util.Date;

/**
 * Change of the rule type of a contract on a gate, a row of ipn_user_gate_rule_log_<mid>; type 0
 * is a custom rule, user 0 the server.
 */
public class RuleTypeLog
{
    private int id;
    private int typeId;
    private int userId;
    private int contractId;
    private int gateId;
    private Date date;
    private String ruleTypeName;
    private String userName;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getGateId()
    {
        return gateId;
    }

    public void setGateId( int gateId )
    {
        this.gateId = gateId;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public String getRuleTypeName()
    {
        return ruleTypeName;
    }

    public void setRuleTypeName( String ruleTypeName )
    {
        this.ruleTypeName = ruleTypeName;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName( String userName )
    {
        this.userName = userName;
    }
}
