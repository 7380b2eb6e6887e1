/*
 * Builds the path of the hourly raw log file for a source, in the form
 * <log.dir>/source_<id>/yyyy/MM/dd/log_HH, and optionally creates its directories and an empty
 * file.
 */
package seltevo.billing.server.netflow.ipn;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

public class NFUtil
{  
	public static final int RECORD_LENGTH = 20;	
	
	/**
	 * SimpleDateFormat is not thread-safe, so this shared static instance is used only under
	 * the class lock.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * Two-digit hour, so hour 7 gives the file name log_07.
	 */
	private static final DecimalFormat hourFormat = new DecimalFormat("00");
	
	/**
	 * Returns the File whether or not it exists; with create false nothing on disk is touched.
	 */
	public static final synchronized File getLogFile( DefaultServerSetup setup, int sourceId, Calendar hour, boolean create) {
		
		File result = null;
		StringBuffer path = new StringBuffer();
		
		path.append(setup.get("log.dir", null));
		
		path.append("/source_");
		path.append(sourceId);
		
		
		path.append("/");
		
		path.append(dateFormat.format(hour.getTime()));

		File dir = new File(path.toString());
		result = new File(dir.getAbsolutePath()+"/log_"+hourFormat.format((hour.get(Calendar.HOUR_OF_DAY))));

		try
        {
            // Creation errors are only printed, so the returned file may still not exist.
            if( !result.exists() && create )
            {
                dir.mkdirs();
                result.createNewFile();
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }

		return result; 		
	}
	
}
