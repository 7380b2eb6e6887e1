// Stand-in for the billing host's DefaultSetup (settings from text or from a <bundle>.properties file): only the members the ipn module calls.
package ru.seltevo.bgbilling.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.seltevo.common.Preferences;

public class DefaultSetup
	extends Preferences
{
	public DefaultSetup( String text, String lineDelimiter )
	{
		super( text, lineDelimiter );
	}

	/** reads <bundle>.properties (key=value, UTF-8) from the working directory, else from the classpath */
	public DefaultSetup( String bundle )
	{
		String name = bundle + ".properties";
		try
		{
			File file = new File( name );
			if( file.isFile() )
			{
				loadText( new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ), "\n" );
				return;
			}
			InputStream in = DefaultSetup.class.getClassLoader().getResourceAsStream( name );
			if( in == null )
			{
				throw new IllegalArgumentException( "Settings not found: " + name );
			}
			try( in )
			{
				loadText( new String( in.readAllBytes(), StandardCharsets.UTF_8 ), "\n" );
			}
		}
		catch( IOException e )
		{
			throw new IllegalArgumentException( "Can't read settings " + name, e );
		}
	}
}
