// Stand-in for the billing host's ParameterMap (string key/value parameters): only the members the ipn module calls.
package ru.seltevo.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class ParameterMap
	extends LinkedHashMap<String, String>
{
	public ParameterMap()
	{
	}

	public ParameterMap( Map<String, String> values )
	{
		super( values );
	}

	public String get( String key, String def )
	{
		String value = get( key );
		return value == null ? def : value;
	}

	public int getInt( String key, int def )
	{
		return Utils.parseInt( get( key ), def );
	}

	public long getLong( String key, long def )
	{
		return Utils.parseLong( get( key ), def );
	}

	public boolean getBoolean( String key, boolean def )
	{
		return Utils.parseBoolean( get( key ), def );
	}

	public void set( String key, String value )
	{
		put( key, value );
	}

	/** the values whose keys start with prefix, keys without the prefix */
	public Map<String, String> getHashValuesWithPrefix( String prefix )
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		for( Map.Entry<String, String> e : entrySet() )
		{
			if( e.getKey().startsWith( prefix ) )
			{
				result.put( e.getKey().substring( prefix.length() ), e.getValue() );
			}
		}
		return result;
	}

	public ParameterMap sub( String prefix )
	{
		return new ParameterMap( getHashValuesWithPrefix( prefix ) );
	}

	/** "prefix.N" and "prefix.N.key" become N -> { "" or "key" -> value } */
	public Map<Integer, ParameterMap> subIndexed( String prefix )
	{
		Map<Integer, ParameterMap> result = new TreeMap<Integer, ParameterMap>();
		for( Map.Entry<String, Map<String, String>> e : parseObjectsNoOrder( prefix ).entrySet() )
		{
			try
			{
				result.put( Integer.parseInt( e.getKey() ), new ParameterMap( e.getValue() ) );
			}
			catch( NumberFormatException ex )
			{
			}
		}
		return result;
	}

	/** "prefix.id.key" become id -> { key -> value }; "prefix.id" becomes id -> { "" -> value } */
	public Map<String, Map<String, String>> parseObjectsNoOrder( String prefix )
	{
		Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
		for( Map.Entry<String, String> e : getHashValuesWithPrefix( prefix ).entrySet() )
		{
			String key = e.getKey();
			int pos = key.indexOf( '.' );
			String id = pos < 0 ? key : key.substring( 0, pos );
			Map<String, String> object = result.get( id );
			if( object == null )
			{
				result.put( id, object = new LinkedHashMap<String, String>() );
			}
			object.put( pos < 0 ? "" : key.substring( pos + 1 ), e.getValue() );
		}
		return result;
	}

	/** these values with the given ones laid over them */
	public ParameterMap inherit( Map<String, String> values )
	{
		ParameterMap result = new ParameterMap( this );
		result.putAll( values );
		return result;
	}
}
