/*
 * Deprecated loader that plugs this package's zip input and DBLoadOut output into the base loader
 * and copies every input record into the output.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.server.load.LoadIn;
import seltevo.billing.server.load.bean.Source;

import java.io.File;
import java.sql.Connection;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.DefaultServerSetup;

@Deprecated
public class BaseLoader extends seltevo.billing.server.load.BaseLoader {

    /**
     * Always false.
     */
    public static final boolean debug = false;

    @Override
    public void init(DefaultServerSetup setup, Source source, Calendar hour, int taskId) {
        super.init(setup, source, hour, taskId);
    }
    public seltevo.billing.server.load.ZipLoadIn getZipLoadIn(File file) {
        return new ZipLoadIn(this, file);
    }

    public seltevo.billing.server.load.DBLoadOut getDBLoadOut() {
        return new DBLoadOut(this);
    }

    public void doLoad(Connection con, LoadIn loadIn) throws Exception {
        // A zip input feeding a database output first clears that output's data log; any other
        // pairing instead gets one LogRecord stamped with the current time in seconds, added
        // before prepareInsert.
        if ((Object) loadIn instanceof seltevo.billing.server.load.ZipLoadIn
                && (Object) loadOut instanceof seltevo.billing.server.load.DBLoadOut) {
            seltevo.billing.server.load.DBLoadOut out = (seltevo.billing.server.load.DBLoadOut) (Object) loadOut;
            out.clearDataLog(con);
        } else {
            LogRecord logRecord = new LogRecord();
            logRecord.setTimeStamp(System.currentTimeMillis()/1000);
            loadOut.addRecord(logRecord);
        }
        loadOut.prepareInsert(con);
        Object record;
        // Reads until the input returns null, counting each record in recordCount.
        while ((record = loadIn.getRecord()) != null) {
            recordCount++;
            loadOut.addRecord(record);
        }
    }

}
