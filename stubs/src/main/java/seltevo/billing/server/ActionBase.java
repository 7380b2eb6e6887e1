// Stand-in for the billing host's ActionBase: an old-style action run by the server's /executer and /webexecuter;
// it reads the request's parameters and fills the reply document under rootNode.
package seltevo.billing.server;

import seltevo.billing.common.BGException;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

import bsh.ParseException;
import bsh.Parser;
import bsh.TokenMgrError;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.ListItem;
import ru.seltevo.common.model.Page;

public abstract class ActionBase
{
	protected Connection con;
	protected Connection conSlave;
	protected int mid = -1;
	protected int cid = -1;
	protected Element rootNode;
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected ModuleSetup moduleSetup;
	protected Setup setup;
	protected Integer userID = 0;
	protected String module;
	protected Map<String, Object> dataMap = new HashMap<String, Object>();

	/** Set when the action wrote its own (binary) reply. */
	boolean responseUsed;

	public abstract void doAction()
		throws SQLException, BGException;

	/** Prepares the action for a server request. */
	void init( Setup setup, HttpServletRequest request, HttpServletResponse response, Connection con, Element rootNode, int userId )
	{
		this.setup = setup;
		this.request = request;
		this.response = response;
		this.con = con;
		this.conSlave = con;
		this.rootNode = rootNode;
		this.userID = userId;
		this.module = request.getParameter( "module" );
		this.mid = getIntParameter( "mid", -1 );
		this.cid = getIntParameter( "cid", -1 );
		this.moduleSetup = new ModuleSetup( con, mid );
	}

	/** Prepares the action for a call outside a request, on a connection of its own. */
	public void init( Setup setup, Element rootNode, int cid, String module, int mid )
		throws SQLException
	{
		this.setup = setup;
		this.rootNode = rootNode;
		this.cid = cid;
		this.module = module;
		this.mid = mid;
		this.con = setup.getDBConnectionFromPool();
		this.conSlave = con;
		this.moduleSetup = new ModuleSetup( con, mid );
	}

	public void freeConnection()
	{
		try
		{
			if( con != null )
			{
				con.close();
			}
		}
		catch( SQLException e )
		{
			e.printStackTrace();
		}
	}

	// parameters

	public String getParameter( String name )
	{
		return request == null ? null : request.getParameter( name );
	}

	public String getParameter( String name, String def )
	{
		String value = getParameter( name );
		return value == null ? def : value;
	}

	public int getIntParameter( String name, int def )
	{
		return Utils.parseInt( getParameter( name ), def );
	}

	public long getLongParameter( String name, long def )
	{
		return Utils.parseLong( getParameter( name ), def );
	}

	public boolean getBooleanParameter( String name, boolean def )
	{
		return Utils.parseBoolean( getParameter( name ), def );
	}

	public Date getDateParameter( String name )
	{
		return getDateParameter( name, null );
	}

	public Date getDateParameter( String name, Date def )
	{
		Date date = TimeUtils.convertCalendarToDate( TimeUtils.parseCalendar( getParameter( name ), TimeUtils.FORMAT_DATE ) );
		return date == null ? def : date;
	}

	/** The values of a multi-valued parameter joined with commas. */
	public String getParameterValues( String name )
	{
		String[] values = request == null ? null : request.getParameterValues( name );
		return values == null ? null : String.join( ",", values );
	}

	public Page getPage()
	{
		Page page = new Page();
		page.setPageIndex( getIntParameter( "pageIndex", 1 ) );
		page.setPageSize( getIntParameter( "pageSize", 100 ) );
		return page;
	}

	// reply document

	public Element createElement( Element parent, String name )
	{
		return XMLUtils.newElement( parent, name );
	}

	public Text createTextNode( Element parent, String text )
	{
		Text node = parent.getOwnerDocument().createTextNode( text );
		parent.appendChild( node );
		return node;
	}

	public Element addListItem( Element list, Object id, String title )
	{
		Element item = createElement( list, "item" );
		item.setAttribute( "id", String.valueOf( id ) );
		item.setAttribute( "title", title );
		return item;
	}

	/** A "list" element from a query of id and title. */
	public void buildList( Element parent, String sql )
		throws SQLException
	{
		Element list = createElement( parent, "list" );
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery( sql );
		while( rs.next() )
		{
			addListItem( list, rs.getString( 1 ), rs.getString( 2 ) );
		}
		st.close();
	}

	public void buildList( Element parent, List<? extends ListItem> items )
	{
		Element list = createElement( parent, "list" );
		for( ListItem item : items )
		{
			addListItem( list, item.getId(), item.getTitle() );
		}
	}

	/** One "row" child per line of the text; the client joins them back. */
	public void stringToLines( Element parent, String text )
	{
		if( text == null )
		{
			return;
		}
		for( String line : text.split( "\r?\n", -1 ) )
		{
			Element row = createElement( parent, "row" );
			if( line.length() > 0 )
			{
				createTextNode( row, line );
			}
		}
	}

	public OutputStream getResponseOut()
		throws IOException
	{
		responseUsed = true;
		return response.getOutputStream();
	}

	/** The web cabinet turns the reply into HTML with the module's XSLT. */
	public void setData()
		throws BGException
	{
		setDataForXslt();
	}

	protected void setDataForXslt()
		throws BGException
	{
	}

	protected void setDataToRequest()
		throws BGException
	{
	}

	// helpers

	public boolean isBlankString( String value )
	{
		return Utils.isBlankString( value );
	}

	public boolean notBlankString( String value )
	{
		return Utils.notBlankString( value );
	}

	public boolean isEmptyString( String value )
	{
		return Utils.isEmptyString( value );
	}

	public String convertIpToString( long ip )
	{
		return IPUtils.convertLongIpToString( ip );
	}

	// closed period: setting closed.date (dd.MM.yyyy), the last day of the closed period

	private Date getClosedDate()
	{
		return TimeUtils.convertCalendarToDate( TimeUtils.parseCalendar( setup.get( "closed.date", null ), TimeUtils.FORMAT_DATE ) );
	}

	public boolean isDateCheckingEnabled( String actionKey )
	{
		return getClosedDate() != null;
	}

	/** False when a date is changed from or to a day of the closed period. */
	public boolean checkDatesByClosedDate( Date oldDate, Date newDate )
	{
		Date closed = getClosedDate();
		if( closed == null || ( oldDate != null && newDate != null && TimeUtils.dateEqual( oldDate, newDate ) ) )
		{
			return true;
		}
		return ( oldDate == null || TimeUtils.dateBefore( closed, oldDate ) ) && ( newDate == null || TimeUtils.dateBefore( closed, newDate ) );
	}

	/** Parameters date1..date2 must form a period; otherwise the reply becomes an error. */
	public boolean checkPeriod()
	{
		Date date1 = getDateParameter( "date1" );
		Date date2 = getDateParameter( "date2" );
		if( date1 != null && date2 != null && TimeUtils.dateBefore( date2, date1 ) )
		{
			rootNode.setAttribute( "status", "error" );
			createTextNode( rootNode, "Дата начала периода позже даты окончания" );
			return false;
		}
		return true;
	}

	/** Parses the script; on a syntax error puts the error and its position on the reply. */
	public boolean validateScript( Script script )
	{
		Parser parser = new Parser( new StringReader( script.getScript() == null ? "" : script.getScript() ) );
		try
		{
			while( !parser.Line() )
			{
			}
			return true;
		}
		catch( ParseException e )
		{
			rootNode.setAttribute( "validationError", e.getMessage() );
			if( e.currentToken != null && e.currentToken.next != null )
			{
				rootNode.setAttribute( "validationErrorEndLine", String.valueOf( e.currentToken.next.endLine ) );
				rootNode.setAttribute( "validationErrorEndColumn", String.valueOf( e.currentToken.next.endColumn ) );
			}
			return false;
		}
		catch( TokenMgrError e )
		{
			rootNode.setAttribute( "validationError", e.getMessage() );
			return false;
		}
	}
}
