// Stand-in for the billing host's Contract (a row of table contract): only the members the ipn module calls.
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;

public class Contract
{
	private int id;
	private String title;
	private String comment;
	private int superId;
	private int subMode;
	private BigDecimal balanceLimit = BigDecimal.ZERO;

	public int getID()
	{
		return id;
	}

	public void setID( int id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}

	/** the super contract of a sub contract, 0 for none */
	public int getSuperId()
	{
		return superId;
	}

	public void setSuperId( int superId )
	{
		this.superId = superId;
	}

	public void setSubMode( int subMode )
	{
		this.subMode = subMode;
	}

	/** a sub contract whose balance is its super contract's */
	public boolean isDependSub()
	{
		return superId > 0 && subMode == 1;
	}

	/** a sub contract with a balance of its own */
	public boolean isIndependSub()
	{
		return superId > 0 && subMode == 2;
	}

	/** the balance below which the contract is locked */
	public BigDecimal getBalanceLimit()
	{
		return balanceLimit;
	}

	public void setBalanceLimit( BigDecimal balanceLimit )
	{
		this.balanceLimit = balanceLimit;
	}
}
