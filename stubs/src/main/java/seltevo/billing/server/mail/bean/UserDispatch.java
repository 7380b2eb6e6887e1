// Stand-in for the billing host's UserDispatch: a contract's mail subscription (kind, addresses, status, parameters).
package seltevo.billing.server.mail.bean;

import seltevo.billing.server.util.MailMsg;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.server.util.Setup;

public class UserDispatch
{
	protected DispatchReference dispatchReference;

	private int id;
	private int contractID;
	private int dispatchType;
	private int status;
	private String title = "";
	private String mailList = "";
	private Map<String, String> params = new LinkedHashMap<String, String>();

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getContractID()
	{
		return contractID;
	}

	public void setContractID( int contractID )
	{
		this.contractID = contractID;
	}

	public int getDispatchType()
	{
		return dispatchType;
	}

	public void setDispatchType( int dispatchType )
	{
		this.dispatchType = dispatchType;
	}

	/** 0 - active, otherwise stopped. */
	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getMailList()
	{
		return mailList;
	}

	public void setMailList( String mailList )
	{
		this.mailList = mailList;
	}

	public Map<String, String> getParams()
	{
		return params;
	}

	public void setParam( String key, String value )
	{
		params.put( key, value );
	}

	public String getParam( String key, String def )
	{
		String value = params.get( key );
		return value == null ? def : value;
	}

	public void addInfo( Element elem )
	{
		elem.setAttribute( "title", title );
		elem.setAttribute( "mails", mailList );
		elem.setAttribute( "status", String.valueOf( status ) );
		elem.setAttribute( "cid", String.valueOf( contractID ) );
	}

	public boolean needSend( Logger log, Setup setup, Calendar time )
	{
		return status == 0;
	}

	/** Called by the dispatch run; each kind of subscription sends its own mail. */
	public void send( Logger log, Setup setup, Calendar time )
	{
	}

	/** Mails the text to every address of the list (separated by commas, semicolons or spaces). */
	public void sendMessage( MailMsg msg, String text )
		throws Exception
	{
		for( String mail : mailList.split( "[,;\\s]+" ) )
		{
			if( mail.length() > 0 )
			{
				msg.sendMessage( mail, title, text );
			}
		}
	}
}
