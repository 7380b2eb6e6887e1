/*
 * Plain data holder for one entry of a contract's status history: when the status changed, to
 * which status, by which user, and with what comment. Nothing is checked or derived.
 */
package seltevo.billing.server.ipn.bean;

import java.util.Date;

/**
 * Contract status change, a row of ipn_contract_status_log_<mid>; statusId is the new status.
 */
public class IPNContractStatusLogRecord
{
    /**
     * Moment of the change; the setter keeps the given Date object itself.
     */
    private Date date;
    private int statusId;
    /**
     * Id of the user who made the change.
     */
    private int userId;
    private String comment;

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public int getStatusId()
    {
        return statusId;
    }

    public void setStatusId(int statusId)
    {
        this.statusId = statusId;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }
}
