/*
 * Reads traffic rows from the source's table and turns each into a LogRecord. getColumns sets
 * ifaceUse when the table has interface columns and returns the select list, and getRecord reads
 * the extra columns only when that flag is set, so getColumns must run before records are read.
 */
package seltevo.billing.server.ipn;

import seltevo.billing.server.load.bean.Source;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/** Выборка данных из базы
 * 
 *
 */
public class DBProcessIn extends seltevo.billing.server.load.DBProcessIn {

    public DBProcessIn(Setup setup, Source source, Calendar hour, Connection con) {
        super(setup, source, hour, con);
    }

    private boolean ifaceUse;

    protected String getColumns(){
        // Uses its own pooled connection, closed in finally.
        Connection con = setup.getDBConnectionFromPool();
        try{
            String query = "SHOW columns FROM " + tableName;
            ResultSet rs = con.createStatement().executeQuery(query);

            // SHOW COLUMNS gives the field name in column 1; only from_iface is checked, and its
            // presence also selects to_iface.
            while(rs.next()){
                if(rs.getString(1).equals("from_iface")){
                    ifaceUse = true;
                    break;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally{
            ServerUtils.closeConnection(con);
        }
        // Column order sets the indexes getRecord reads: 1 to 5 here, 6 and 7 for the interfaces.
        String fs = "from_ip, from_port, to_ip, to_port, amount";
        if(ifaceUse){
            fs += ", from_iface, to_iface";
        }
   	    return fs;
    }

	public Object getRecord() {
		LogRecord record = null;
		try{
            // Returns null when there is no result set or at its end; null means no more records.
            // A read error is thrown.
            if(rs != null && rs.next()){
				record = new LogRecord();
				record.fromIp = rs.getLong( 1 );
				record.fromPort = rs.getInt( 2 );
				record.toIp = rs.getLong( 3 );
				record.toPort = rs.getInt( 4 );
				record.amount = rs.getLong( 5 );
                if(ifaceUse){
                    record.fromIface = rs.getInt(6);
				    record.toIface = rs.getInt(7);
                }
			}
		} catch (Exception ex){
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
		return record;
	}


}
