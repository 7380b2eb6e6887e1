/*
 * Polls the task_proccess table for an hourly raw-log task that belongs to this module and one of
 * the configured sources and that has not been started. It claims the task by stamping
 * start_process_time, runs DataProcess on that source and hour, and deletes the row when the work
 * is done. With process.thread.count above 1, the work runs on a pool through a CompletionService,
 * and finished tasks are collected on later passes of the loop; otherwise it runs inline on this
 * thread. currentTaskSet holds the ids claimed but not yet deleted, so the same row is not
 * submitted twice.
 */
package seltevo.billing.server.netflow.ipn;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ipn.DataProcess;
import seltevo.billing.server.load.bean.Source;
import seltevo.billing.server.load.bean.SourceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.datalog.hourly.IPHourlyDataLog;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.logging.NestedContext;
import ru.seltevo.common.worker.WorkerTask;

/**
 *
 * Процесс обработки сырых логов
 * 
 * Ожидает задания в очереди задач task_proccess, при появлении задачи данный сервер обрабатывает задачу:
 * обрабатывает сырые логи за час с помощью {@link DataProcess}.
 */
public class Processor extends Thread
{
    private Logger logger;
    private Setup setup;
    /**
     * A comma-separated id list pasted as-is into the SQL IN clause; the default "0" is used when
     * neither key is set.
     */
    private String sources;
    private int mid;

    /**
     * Null in single-thread mode; run() tests it to choose between the pool and inline processing.
     */
    private CompletionService<Integer> completionService;

    /**
     * Counts hour tasks that have finished and been deleted, for getStatus; only the run thread
     * changes it.
     */
    private int processCount = 0;

    /**
     * Конструктор
     * 
     * Конфигурация берется из объекта setup:
     * 
     * process.sources (или sources) - ид источников данных
     * collector.mid - ид модуля
     * process.thread.count - количество потоков обработки
     * 
     * @param setup
     */
    public Processor( Setup setup )
    {
        logger = Logger.getLogger( "dataloader" );
        this.setup = setup;

        sources = setup.get( "process.sources", setup.get( "sources", "0" ) );
        mid = setup.getInt( "collector.mid", 0 ); 

        // A count of 1 or less means no pool; a count of 4, for example, gives a blocking fixed
        // pool of four data-process workers.
        int threads = setup.getInt( "process.thread.count", 1 );
        if (threads > 1 ) {
            Executor executor = WorkerTask.newBlockingFixedThreadPool( "data-process", null, null, threads, 0 );
            completionService = new ExecutorCompletionService<Integer>( executor );
        }

        setPriority( MIN_PRIORITY );
        // запускаем поток
        start();
    }

    @Override
    public void run()
    {
        NestedContext.push( "dataloader" );

        // Starts true so the first pass queries at once; a pass that claims nothing makes the next
        // pass sleep one second first.
        boolean wasTask = true;

        Set<Integer> currentTaskSet = Collections.synchronizedSet( new HashSet<Integer>() );

        while( true )
        {
            // Each pass takes a fresh pooled connection, which the finally block closes.
            Connection con = setup.getDBConnectionFromPool();

            try
            {
                if( !wasTask )
                {
                    sleep( 1000 );
                }

                wasTask = false;

                // найти задачу для обработки в очереди
                String query = "SELECT dt, param, task_proccess.id FROM task_proccess INNER JOIN source ON task_proccess.param=source.id AND source.id IN ("
                    + sources
                    + ") "
                    + "WHERE isNull( start_process_time ) AND task_proccess.mid=? "
                    + "ORDER BY param, dt LIMIT 1";

                PreparedStatement psSelectTaskProcess = con.prepareStatement( query );

                psSelectTaskProcess.setInt( 1, mid );

                ResultSet rs = psSelectTaskProcess.executeQuery();

                // The query returns at most one row, and the !wasTask test ends the loop once a
                // task is claimed, so each pass takes at most one task.
                while( rs.next() && !wasTask )
                {
                    Calendar hour = TimeUtils.convertTimestampToCalendar( rs.getTimestamp( 1 ) );
                    int sourceId = rs.getInt( 2 );
                    int task_id = rs.getInt( 3 );

                    // Ids already claimed by this processor and not yet deleted are skipped.
                    if( currentTaskSet.contains( task_id ) )
                    {
                        continue;
                    }

                    // Set before the claim, so even a claim that fails ends this pass without the
                    // one-second sleep.
                    wasTask = true;

                    // получаем задачу на обработку
                    query = "UPDATE task_proccess SET start_process_time=NOW() WHERE id=? AND isNull( start_process_time )";
                    // Only one UPDATE can change start_process_time from null, so if another
                    // server stamped the row first, executeUpdate returns 0 and this server leaves
                    // the task alone.
                    PreparedStatement psUpdateStartProcessTime = con.prepareStatement( query );

                    logger.info( "Processing source:" + rs.getInt( 2 ) + " time: " + rs.getString( 1 ) );

                    psUpdateStartProcessTime.setInt( 1, task_id );

                    if( psUpdateStartProcessTime.executeUpdate() > 0 )
                    {
                        currentTaskSet.add( task_id );

                        // The task keeps hour, sourceId and task_id from this row and opens its
                        // own connection, because on a pool thread it may run after this pass's
                        // connection is closed.
                        Callable<Integer> task = new Callable<Integer>() {

                            @Override
                            public Integer call()
                            {
                                Connection con = setup.getDBConnectionFromPool();
                                try
                                {
                                    DataProcess proccess = new DataProcess();
                                    Source source = new SourceManager( con ).getSource( sourceId );

                                    // BinaryLogProcessIn is built before processing, and
                                    // finishProcess is called only after DataProcess returns; an
                                    // exception skips it and propagates out of call().
                                    BinaryLogProcessIn processIn = new BinaryLogProcessIn( setup, source, hour );

                                    // запускаем обработку сырых логов за час на конкретном сервере.
                                    proccess.proccess( con, setup,
                                        new IPHourlyDataLog( setup, source.getId(), hour ), source, hour );
                                    
                                    processIn.finishProcess();
                                }
                                finally
                                {
                                    ServerUtils.closeConnection( con );
                                }

                                return task_id;
                            }
                        };

                        // Pool mode: submit and return to the result set, which holds no more
                        // rows; the row is deleted once its future is polled.
                        if (completionService != null) {
                            completionService.submit( task );
                            continue;
                        }

                        // Inline mode: an exception from call() reaches the outer catch before
                        // removal, so the row keeps its start time and the id stays in
                        // currentTaskSet.
                        task.call();

                        // удаляем выполненную задачу.
                        removeTask( con, task_id );

                        currentTaskSet.remove( task_id );
                        processCount++;
                    }
                }

                if (completionService != null) {
                    Future<Integer> f;
                    // poll() does not wait, so only tasks already finished are collected here, and
                    // the rest are collected on later passes.
                    while ((f = completionService.poll()) != null) {

                        // get() rethrows a task failure wrapped in ExecutionException, which ends
                        // this pass's collecting at the outer catch.
                        int task_id = f.get();
                        // удаляем выполненную задачу
                        removeTask( con, task_id );
                        
                        currentTaskSet.remove( task_id );

                        processCount++;
                    }
                }
            }
            catch( Exception e )
            {
                logger.error( e, e );
            }
            finally
            {
                ServerUtils.closeConnection( con );
            }
        }
    }

    /**
     * Удалить отработанную задачу из очереди
     * 
     * @param con
     * @param task_id
     * @throws SQLException
     */
    protected void removeTask( Connection con, int task_id )
        throws SQLException
    {
        // Deleting the row marks the task as done.
        PreparedStatement psDeleteTaskProcess = con.prepareStatement( "DELETE FROM task_proccess where id=?" );
        psDeleteTaskProcess.setInt( 1, task_id );
        psDeleteTaskProcess.executeUpdate();
        psDeleteTaskProcess.close();
    }

    public String getStatus()
    {
        // Reports only the count of tasks finished since this processor started.
        return "Hour logs processed: " + processCount;
    }

}
