// Stand-in for the billing kernel's new-style Action: the server runs the public method named by the request's
// "operation" (default "execute") and writes its return value and the result params into the reply:
//   <data status="ok"><return>VALUE</return><param name="...">VALUE</param></data>
//   VALUE: <null/> | <int>1</int> | <long>1</long> | <boolean>true</boolean> | <string>s</string> | <date>millis</date>
//          | <list>VALUE...</list> | <map><entry key="k">VALUE</entry>...</map> (a DataMap or any Map)
package ru.seltevo.bgbilling.kernel.base.server.action;

import seltevo.billing.common.BGException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.XMLUtils;

public class Action
{
	protected Connection con;
	protected int mid;
	protected int cid;
	protected ParameterMap req;

	private final Map<String, Object> resultParams = new LinkedHashMap<String, Object>();

	public void init( Connection con, ParameterMap req )
	{
		this.con = con;
		this.req = req;
		this.mid = req.getInt( "mid", -1 );
		this.cid = req.getInt( "cid", -1 );
	}

	protected void setResultParam( String name, Object value )
	{
		resultParams.put( name, value );
	}

	/** Runs the operation and writes its result under root. */
	public void run( String operation, Element root )
		throws Exception
	{
		Method method = getClass().getMethod( operation );
		Object value;
		try
		{
			value = method.invoke( this );
		}
		catch( InvocationTargetException e )
		{
			throw e.getCause() instanceof Exception ? (Exception)e.getCause() : e;
		}
		if( method.getReturnType() != void.class )
		{
			write( XMLUtils.newElement( root, "return" ), value );
		}
		for( Map.Entry<String, Object> e : resultParams.entrySet() )
		{
			Element param = XMLUtils.newElement( root, "param" );
			param.setAttribute( "name", e.getKey() );
			write( param, e.getValue() );
		}
	}

	private static void write( Element parent, Object value )
		throws BGException
	{
		if( value == null )
		{
			XMLUtils.newElement( parent, "null" );
		}
		else if( value instanceof Map )
		{
			Element map = XMLUtils.newElement( parent, "map" );
			for( Map.Entry<?, ?> e : ( (Map<?, ?>)value ).entrySet() )
			{
				Element entry = XMLUtils.newElement( map, "entry" );
				entry.setAttribute( "key", String.valueOf( e.getKey() ) );
				write( entry, e.getValue() );
			}
		}
		else if( value instanceof Collection )
		{
			Element list = XMLUtils.newElement( parent, "list" );
			for( Object item : (Collection<?>)value )
			{
				write( list, item );
			}
		}
		else
		{
			String type;
			if( value instanceof Integer ) type = "int";
			else if( value instanceof Long ) type = "long";
			else if( value instanceof Boolean ) type = "boolean";
			else if( value instanceof String ) type = "string";
			else if( value instanceof Date ) type = "date";
			else throw new BGException( "Unsupported result type " + value.getClass().getName() );
			XMLUtils.newElement( parent, type ).setTextContent( value instanceof Date ? String.valueOf( ( (Date)value ).getTime() ) : String.valueOf( value ) );
		}
	}
}
