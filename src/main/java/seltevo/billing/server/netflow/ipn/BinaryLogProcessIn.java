/*
 * Reads an hourly binary log back as LogRecord objects, one 20-byte record per getRecord call,
 * using the layout the binary writer produces. One constructor finds the file through setup,
 * source and hour and allows it to be missing. The other builds the path from a log directory.
 * getRecord returns null when there is no stream or fewer than 20 bytes could be read, which
 * callers take as the end. finishProcess closes the stream.
 */
package seltevo.billing.server.netflow.ipn;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.LogRecord;
import seltevo.billing.server.load.ProcessIn;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.util.ByteParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Бинарная версия LogProcessIn.
 * <p>Бинарный формат:
 * <ul>
 * <li>0..4: fromIP
 * <li>4..8: toIP
 * <li>8..10: fromIface
 * <li>10..12: toIface
 * <li>12..14: fromPort
 * <li>14..16: toPort
 * <li>16..20: octets
 * 
 */
public class BinaryLogProcessIn extends ProcessIn {

	private InputStream inputStream;
	/**
	 * A single array is reused for every record; byteParser reads from it, so each call overwrites
	 * the previous record's bytes.
	 */
	private byte[] data = new byte[20];
	private ByteParser byteParser = new ByteParser(data);
	
	public BinaryLogProcessIn(Setup setup, Source source, Calendar hour) {
        super(setup, source, hour);

        File file = NFUtil.getLogFile(setup, source.getId(), hour, false);
        try {
        	// A missing file leaves inputStream null, so getRecord returns null at once and the
        	// hour reads as empty.
        	if(file.exists()) {
        		this.inputStream = new BufferedInputStream(new FileInputStream(file), 100000);
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	public BinaryLogProcessIn(File logDir, Calendar hour) {
		super(null, null, hour);
		
        // The path is logDir plus /yyyy/MM/dd plus /log_HH, with the hour padded to two digits,
        // for example log_07 for hour 7.
        StringBuilder path = new StringBuilder(logDir.getAbsolutePath());
        path.append(TimeUtils.format(hour, "/yyyy/MM/dd"));
        path.append("/log_");
        path.append(new DecimalFormat("00").format(hour.get(Calendar.HOUR_OF_DAY)));
        
        File file = new File(path.toString());
        try {
    		this.inputStream = new BufferedInputStream(new FileInputStream(file), 100000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Object getRecord() {
		LogRecord result = null;
		if(inputStream == null) {
			return result;
		}

		try {
			// A read of fewer than 20 bytes, at end of file or a truncated tail, returns null, so
			// a partial last record is never decoded.
			if(inputStream.read(data) == 20) {
				result = new LogRecord();
				
				// The offsets and widths mirror putRecord in BinaryLogLoadOut: two 4-byte
				// addresses, four 2-byte fields, then the 4-byte amount.
				result.fromIp = byteParser.getLong(0, 4, "fromAddr");
				result.toIp = byteParser.getLong(4, 4, "toAddr");
				result.fromIface = byteParser.getInt(8, 2, "fromIface");
				result.toIface = byteParser.getInt(10, 2, "toIface");
				result.fromPort = byteParser.getInt(12, 2, "fromPort");
				result.toPort = byteParser.getInt(14, 2, "toPort");
				result.amount = byteParser.getLong(16, 4, "amount");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void finishProcess() {
		if(inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
