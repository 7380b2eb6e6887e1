// Stand-in for the billing host's Preferences (settings parsed from key=value text): only the members the ipn module calls.
package ru.seltevo.common;

import java.util.StringTokenizer;

public class Preferences
	extends ParameterMap
{
	public Preferences()
	{
	}

	/** lines key=value separated by the characters of lineDelimiter; blank lines and lines starting with # are skipped */
	public Preferences( String text, String lineDelimiter )
	{
		loadText( text, lineDelimiter );
	}

	protected void loadText( String text, String lineDelimiter )
	{
		if( text == null )
		{
			return;
		}
		for( StringTokenizer st = new StringTokenizer( text, lineDelimiter ); st.hasMoreTokens(); )
		{
			String line = st.nextToken().replaceFirst( "^\\s+", "" ).replaceFirst( "\r$", "" );
			int pos = line.indexOf( '=' );
			if( line.startsWith( "#" ) || pos <= 0 )
			{
				continue;
			}
			// as in .properties: the value keeps its trailing spaces (prompts such as ": ")
			put( line.substring( 0, pos ).trim(), line.substring( pos + 1 ).replaceFirst( "^\\s+", "" ) );
		}
	}

	public int getIntValue( String key, int def )
	{
		return getInt( key, def );
	}
}
