/*
 * Writes each LogRecord as one row of the loader's hourly traffic table. prepareInsert must run
 * first: it creates the table if missing, prepares the insert and binds the hour and source id,
 * which stay bound for every row, while addRecord sets only the other seven parameters and
 * executes.
 */
package seltevo.billing.server.ipn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/** Запись обобщенной информации из LogRecord в базу
 *
 */
@Deprecated
public class DBLoadOut extends seltevo.billing.server.load.DBLoadOut {

    private PreparedStatement psInsert;

    public DBLoadOut(seltevo.billing.server.load.BaseLoader loader) {
        super(loader);
    }

    public void prepareInsert(Connection con) {
        try {
            if(!ServerUtils.tableExists(con, tableName)){
                // IPs are unsigned 32-bit columns, so they are set as long below; rows are indexed
                // by hour and source.
                String query = "CREATE TABLE IF NOT EXISTS " + tableName + " ( " +
                        "hh tinyint(3) unsigned not null default '0', " +
                        "source_id smallint(5) unsigned not null default '0', " +
                        "amount int(10) unsigned not null default '0', " +
                        "from_ip int(10) unsigned not null default '0', " +
                        "from_port smallint(5) unsigned not null default '0', " +
                        "to_ip int(10) unsigned not null default '0', " +
                        "to_port smallint(5) unsigned not null default '0', " +
                        "from_iface int(10) not null default '0', " +
                        "to_iface int(10) not null default '0', " +
                        "key dt ( hh, source_id ) )";
                setup.checkAndCreatePeriodicTableName(con, tableName, query);
            }

            String query =  "INSERT INTO " + tableName + " (" +
                            " hh, source_id, amount, from_iface, from_ip, from_port, to_iface, to_ip, to_port )" +
                            " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";

            psInsert = con.prepareStatement( query );
            // Hour of day of the loader's hour, e.g. 14 for 14:00.
            psInsert.setInt(1, loader.getHour().get(Calendar.HOUR_OF_DAY));
            psInsert.setInt(2, loader.getSource().getId());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void addRecord(Object value) {
        // The value must be a LogRecord; any other type fails with ClassCastException before the
        // try.
        LogRecord record = (LogRecord)value;
        try {
            // Parameter numbers follow the insert column list, where each interface comes before
            // its IP and port.
            psInsert.setLong(3, record.amount);
            psInsert.setInt(4, record.fromIface);
            psInsert.setLong(5, record.fromIp);
            psInsert.setInt(6, record.fromPort);
            psInsert.setInt(7, record.toIface);
            psInsert.setLong(8, record.toIp);
            psInsert.setInt(9, record.toPort);

            psInsert.executeUpdate();
        } catch (Exception e) {
            // An insert error is printed but not rethrown, so the caller does not see it.
            e.printStackTrace();
        }

    }

    @Override
    public void finishLoad() {
        super.finishLoad();
    }
}
