// Stand-in for the billing host's LoggingPrintStream (stdout and stderr lines into log4j): only the members the ipn module calls.
package ru.seltevo.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggingPrintStream
	extends PrintStream
{
	public LoggingPrintStream( final Logger logger, final Level level )
	{
		super( new ByteArrayOutputStream()
		{
			@Override
			public synchronized void write( byte[] b, int off, int len )
			{
				super.write( b, off, len );
				flushLines();
			}

			@Override
			public synchronized void write( int b )
			{
				super.write( b );
				flushLines();
			}

			private void flushLines()
			{
				String text = toString( StandardCharsets.UTF_8 );
				int pos = text.lastIndexOf( '\n' );
				if( pos >= 0 )
				{
					for( String line : text.substring( 0, pos ).split( "\r?\n" ) )
					{
						logger.log( level, line );
					}
					reset();
					byte[] rest = text.substring( pos + 1 ).getBytes( StandardCharsets.UTF_8 );
					super.write( rest, 0, rest.length );
				}
			}
		}, true );
	}

	/** sends System.out (INFO) and System.err (ERROR) to the log */
	public static void assignToOutput()
	{
		System.setOut( new LoggingPrintStream( Logger.getLogger( "stdout" ), Level.INFO ) );
		System.setErr( new LoggingPrintStream( Logger.getLogger( "stderr" ), Level.ERROR ) );
	}
}
