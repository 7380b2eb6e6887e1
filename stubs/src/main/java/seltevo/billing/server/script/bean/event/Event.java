// Stand-in for the billing host's script Event: a contract event handed to the modules (check mode first, then the real one).
package seltevo.billing.server.script.bean.event;

public class Event
{
	private final int contractId;
	private boolean check;
	private String error;

	public Event( int contractId )
	{
		this.contractId = contractId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public boolean isCheck()
	{
		return check;
	}

	public void setCheck( boolean check )
	{
		this.check = check;
	}

	public String getError()
	{
		return error;
	}

	public void setError( String error )
	{
		this.error = error;
	}
}
