// Stand-in for the billing host's IPHourlyDataLogEntry: the writer of one source's hour, buffering records
// and appending them to the hourly log file as blocks (format in IPHourlyDataLog).
package ru.seltevo.bgbilling.kernel.network.datalog.hourly;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.base.server.datalog.DataLog;
import ru.seltevo.bgbilling.kernel.network.flow.Data;
import ru.seltevo.common.ParameterMap;

public class IPHourlyDataLogEntry
{
	private static final int BLOCK_SIZE = 10000;

	private final File file;
	private final long hourMillis;
	private final String about;
	private List<Data> buffer = new ArrayList<Data>();
	private long written = 0;

	public IPHourlyDataLogEntry( ParameterMap setup, String dirKey, int sourceId, String sourceConfig, String typeName,
								 Calendar hour, Map<DataLog.Parameter<?>, Object> params )
		throws IOException
	{
		this.hourMillis = hour.getTimeInMillis();
		this.file = IPHourlyDataLog.getFile( setup.get( dirKey, "." ), sourceId, hour );
		File dir = file.getParentFile();
		if( !dir.isDirectory() && !dir.mkdirs() )
		{
			throw new IOException( "Can't create directory " + dir );
		}
		this.about = "type=" + typeName + "\nparams=" + params + "\n" + (sourceConfig == null ? "" : sourceConfig);
	}

	public long getHourInMillis()
	{
		return hourMillis;
	}

	public synchronized void add( Data data )
		throws IOException
	{
		buffer.add( data );
		if( buffer.size() >= BLOCK_SIZE )
		{
			flush();
		}
	}

	public synchronized void flush()
		throws IOException
	{
		if( buffer.isEmpty() )
		{
			return;
		}
		boolean first = !file.exists() || file.length() == 0;
		DataOutputStream out = new DataOutputStream( new FileOutputStream( file, true ) );
		try
		{
			if( first )
			{
				byte[] text = about.getBytes( StandardCharsets.UTF_8 );
				out.writeInt( -text.length );
				out.write( text );
			}
			ByteBuffer buf = ByteBuffer.allocate( 4 + buffer.size() * IPHourlyDataLog.RECORD_SIZE );
			buf.putInt( buffer.size() );
			for( Data data : buffer )
			{
				IPHourlyDataLog.put( buf, data );
			}
			out.write( buf.array() );
		}
		finally
		{
			out.close();
		}
		written += buffer.size();
		buffer = new ArrayList<Data>();
	}

	@Override
	public synchronized String toString()
	{
		return file + " (written " + written + ", buffered " + buffer.size() + ")";
	}
}
