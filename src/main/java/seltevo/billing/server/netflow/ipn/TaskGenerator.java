/*
 * Runs as a background thread that wakes once a minute and reacts when the clock hour has changed
 * or a configured number of minutes has passed. When that happens, it flushes the hourly IP data
 * logs for the period held in lastTime, then registers a processing task and a size/modtime record
 * for each distinct source from the selectors. Every pass also consumes pending rows from
 * task_load for each source, regenerating the hour each row names. Both paths go through
 * addTaskProcessAndSourceData, which replaces any earlier rows for the same module, hour and
 * source.
 */
package seltevo.billing.server.netflow.ipn;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.load.bean.Source;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLogger;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.logging.NestedContext;

public class TaskGenerator extends Thread {

    private Logger logger = Logger.getLogger("generator");

    private NetFlowSetup setup;
    private List<SourceSelector> ss;
    private IPHourlyDataLogger dataLogger;
    /**
     * Start of the period not yet flushed; set when the thread starts and moved to the current
     * time after each generation, so the flushed hour is always the one just left.
     */
    private Calendar lastTime;
    /**
     * Read from "generate.minutes"; at 0 or below, only a change of hour triggers generation.
     */
    private int generateMinutes = 0;

    /**
     * The start flag lets the caller launch the thread here or call start() later.
     */
    public TaskGenerator(NetFlowSetup setup, List<SourceSelector> ss, IPHourlyDataLogger dataLogger, boolean start) {
        this.setup = setup;
        this.ss = ss;
        this.dataLogger = dataLogger;
        generateMinutes = setup.getInt("generate.minutes", generateMinutes);
        if (start) {
            start();
        }
    }

    @Override
    public void run() {
        NestedContext.push("taskGenerator");
        logger.info("Starting generator process tasks..");
        Calendar now = lastTime = new GregorianCalendar();
        while (true) {
            logger.debug("Looking..");
            now = new GregorianCalendar();
            // Integer division: with generateMinutes=15, 31 minutes elapsed gives 1860000/900000 =
            // 2 > 0, so true; 14 minutes gives 0, so false.
            boolean minGenerate = generateMinutes > 0 && (now.getTimeInMillis() - lastTime.getTimeInMillis()) / (60000 * generateMinutes) > 0;
            if (minGenerate || now.get(Calendar.HOUR_OF_DAY) != lastTime.get(Calendar.HOUR_OF_DAY)) {
                // new hour or generate interval passed, flush datalogs
                Connection con = setup.getDBConnectionFromPool();
                try {
                    // Cloned so clearing minutes, seconds and millis does not change lastTime
                    // itself.
                    Calendar dtime = (Calendar) lastTime.clone();
                    TimeUtils.clear_MIN_MIL_SEC(dtime);

                    // Rounds epoch millis down to a multiple of 3,600,000, e.g. 7,250,000 becomes
                    // 7,200,000.
                    long hour = dtime.getTimeInMillis() / (3600 * 1000) * (3600 * 1000);
                    Future<Boolean> flushFuture = dataLogger.flush(hour);
                    logger.info("Flush dataLog writers...");
                    // Blocks until the flush finishes, so the log lengths and modification times
                    // read later include the flushed data.
                    flushFuture.get();
                    logger.info("Flush dataLog writers ok");

                    logger.info("Generating process tasks..");
                    logger.debug("mid => " + setup.getModuleID() + "; time => " + TimeUtils.format(dtime, "dd.MM.yyyy HH"));
                    // Several selectors may list the same source; the set keeps each source ID to
                    // one task per pass.
                    Set<Integer> sourceSet = new HashSet<>();
                    for (SourceSelector selector : ss) {
                        for (Source source : selector.getSourceList()) {
                            if (sourceSet.add(source.getId())) {
                                logger.debug("source => " + source.toString());
                                addTaskProcessAndSourceData(dtime, source.getId());
                            }
                        }
                    }
                } catch (Exception ex) {
                    // The failure is only printed; lastTime still moves forward below, so a failed
                    // hour is not retried by this loop.
                    ex.printStackTrace();
                } finally {
                    ServerUtils.closeConnection(con);
                }
                lastTime = now;
            }

            // Runs on every pass, whether or not generation happened, so load requests are picked
            // up within about a minute.
            Connection con = setup.getDBConnectionFromPool();
            try {
                Set<Integer> sourceSet = new HashSet<>();
                for (SourceSelector selector : ss) {
                    for (Source source : selector.getSourceList()) {
                        if (sourceSet.add(source.getId())) {
                            logger.debug("source => " + source.toString());
                            checkUserSourceLoadTasks(con, source.getId());
                        }
                    }
                }
            }
            finally {
                ServerUtils.closeConnection(con);
            }

            try {
                sleep(60 * 1000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Finds task_load rows whose param is this source and whose source type is one of the four
     * listed values, regenerates the hour in each row's dt, then deletes the row.
     */
    private void checkUserSourceLoadTasks(Connection con, int sourceId) {
        try {
            String query = "SELECT tl.id, tl.dt, tl.param FROM task_load as tl"
                    + " INNER JOIN source ON source.id=tl.param AND source.source_type IN (?,?,?,?)"
                    + " AND source.id=?";

            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, 3);
            ps.setInt(2, 30);
            ps.setInt(3, 31);
            ps.setInt(4, 4);
            ps.setInt(5, sourceId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int task_id = rs.getInt(1);
                int source_id = rs.getInt(3);

                Calendar hour = TimeUtils.convertTimestampToCalendar(rs.getTimestamp(2));
                addTaskProcessAndSourceData(hour, source_id);
                // The delete runs even if regeneration failed, because addTaskProcessAndSourceData
                // catches its own exceptions, so each request is used once.
                removeLoadTask(con, task_id);
            }
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void removeLoadTask(Connection con, int id) {
        try {
            String query = "DELETE FROM task_load WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses its own pooled connection, separate from any connection the caller holds, and closes it
     * in the finally block.
     */
    public void addTaskProcessAndSourceData(Calendar dtime, int source) {
        String query;
        Connection con = setup.getDBConnectionFromPool();
        try {
            //add process task to db
            logger.info(
                    "Add process task " + setup.getModuleID() + ":" + source + " " + TimeUtils.format(dtime, "dd.MM.yyyy HH")
            );

            // Deleting first makes the call repeatable: running it again for the same module, hour
            // and source replaces the rows instead of adding duplicates.
            query = "DELETE FROM task_proccess WHERE mid=? AND dt=? AND param=?";
            PreparedStatement psDeleteTaskProcess = con.prepareStatement(query);
            psDeleteTaskProcess.setInt(1, setup.getModuleID());
            psDeleteTaskProcess.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(dtime));
            psDeleteTaskProcess.setInt(3, source);
            psDeleteTaskProcess.executeUpdate();
            psDeleteTaskProcess.close();

            //generate & save source data
            logger.info("Generate source data..");
            // One table per month, named from dtime: an hour in month MM of year yyyy goes to
            // source_data_yyyyMM.
            String source_data = "source_data_" + TimeUtils.format(dtime, "yyyyMM");
            if (!ServerUtils.tableExists(con, source_data)) {
                query = "CREATE TABLE IF NOT EXISTS " + source_data + " ("
                        + " source_id int(10) unsigned NOT NULL default '0',"
                        + " dt datetime NOT NULL default '0000-00-00 00:00:00',"
                        + " size bigint(20) NOT NULL default '0',"
                        + " modtime bigint(20) NOT NULL default '0',"
                        + " process tinyint(4) NOT NULL default '0',"
                        + " KEY source_id (source_id,dt)"
                        + " )";
                Statement st = con.createStatement();
                st.execute(query);
                st.close();
            }
            // The earlier record for this source and hour is removed even when no log file exists,
            // so a missing file leaves no stale size.
            query = "DELETE FROM " + source_data + " WHERE source_id=? AND dt=?";
            PreparedStatement psDeleteSourceData = con.prepareStatement(query);
            psDeleteSourceData.setInt(1, source);
            psDeleteSourceData.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(dtime));
            psDeleteSourceData.executeUpdate();
            psDeleteSourceData.close();

            IPHourlyDataLog dataLog = new IPHourlyDataLog(setup, source, dtime);

            // With no log file for this source and hour, nothing is inserted and no process task
            // is queued.
            if (dataLog.exists()) {
                long size = dataLog.length();
                long time = dataLog.lastModified();

                // The process column is not set here and keeps its default of 0.
                query = "INSERT INTO " + source_data + " ( source_id, dt, size, modtime ) VALUES ( ?, ?, ?, ? )";
                PreparedStatement psInsertSourceData = con.prepareStatement(query);
                psInsertSourceData.setInt(1, source);
                psInsertSourceData.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(dtime));
                psInsertSourceData.setLong(3, size);
                psInsertSourceData.setLong(4, time);
                psInsertSourceData.executeUpdate();
                psInsertSourceData.close();

                // The task row is added only after the source data row is saved, so a task never
                // points to an hour whose size was not recorded.
                query = "INSERT INTO task_proccess ( mid, dt, param ) VALUES ( ?, ?, ? )";
                PreparedStatement psInsertTaskProccess = con.prepareStatement(query);
                psInsertTaskProccess.setInt(1, setup.getModuleID());
                psInsertTaskProccess.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(dtime));
                psInsertTaskProccess.setInt(3, source);
                psInsertTaskProccess.executeUpdate();
                psInsertTaskProccess.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ServerUtils.closeConnection(con);
        }
    }
}
