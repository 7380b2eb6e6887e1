// Stand-in for the billing kernel's run-task queue (table run_task): addTask stores the task,
// runTasks (called by the server's background thread) runs the waiting ones in order.
package seltevo.billing.server.task.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

public class RunTaskDataManager
{
    private static final Logger log = Logger.getLogger( RunTaskDataManager.class );

    private Connection con;

    public RunTaskDataManager( Connection con )
    {
        this.con = con;
    }

    public void addTask( RunTask task )
    {
        try
        {
            String title = task.getDescription();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream( data );
            out.writeObject( task );
            out.close();

            PreparedStatement ps = con.prepareStatement( "INSERT INTO run_task (add_time, title, data, status) VALUES (NOW(), ?, ?, 0)" );
            ps.setString( 1, title );
            ps.setBytes( 2, data.toByteArray() );
            ps.executeUpdate();
            ps.close();
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
        }
    }

    /**
     * Выполняет ожидающие задачи по порядку: 0 - ждет, 1 - выполняется, 2 - выполнена.
     */
    public void runTasks( Setup setup )
        throws Exception
    {
        while( true )
        {
            PreparedStatement ps = con.prepareStatement( "SELECT id, data FROM run_task WHERE status=0 ORDER BY id LIMIT 1" );
            ResultSet rs = ps.executeQuery();
            if( !rs.next() )
            {
                ps.close();
                return;
            }
            int id = rs.getInt( 1 );
            byte[] data = rs.getBytes( 2 );
            ps.close();

            setStatus( id, 1, "start_time" );
            try
            {
                RunTask task = (RunTask)new ObjectInputStream( new ByteArrayInputStream( data ) ).readObject();
                task.setup = setup;
                log.info( "Run task " + id + ": " + task.getDescription() );
                task.executeTask();
            }
            catch( Exception e )
            {
                log.error( e.getMessage(), e );
            }
            setStatus( id, 2, "end_time" );
        }
    }

    private void setStatus( int id, int status, String timeColumn )
        throws Exception
    {
        PreparedStatement ps = con.prepareStatement( "UPDATE run_task SET status=?, " + timeColumn + "=NOW() WHERE id=?" );
        ps.setInt( 1, status );
        ps.setInt( 2, id );
        ps.executeUpdate();
        ps.close();
    }
}
