/*
 * Keeps a queue of DetailCreateTask objects in the table detail_create_task_<mid>, where each row
 * holds a source id and the Java-serialized task. addTask appends a row. getNextTask takes the
 * lowest-id row among the given sources, deserializes it and deletes it, so a task it reads is
 * removed from the queue. Errors are printed, and getNextTask then returns null.
 */
package seltevo.billing.server.ipn.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Менеджер заданий на составление детализации.
 * 
 */
public class DetailCreateTaskManager
{
    private Connection con;
    private String tableName;

    public DetailCreateTaskManager( Connection con, int mid )
    {
        this.con = con;
        this.tableName = new StringBuilder().append( "detail_create_task_" ).append( mid ).toString();
    }

    public DetailCreateTask getNextTask( String sources )
    {
        DetailCreateTask result = null;

        try
        {
            String query = null;
            PreparedStatement ps = null;
            int taskId = 0;

            // в списке источников допускаются только числа через запятую
            if ( sources != null )
            {
                // Only digits, commas and minus signs remain in the source list before it is
                // pasted into the IN clause.
                sources = sources.replaceAll( "[^0-9,\\-]", "" );
            }

            query = new StringBuilder().append( "SELECT id, data FROM " ).append( tableName )
                .append( " WHERE source_id IN (" ).append( sources ).append( ") ORDER BY id LIMIT 1" )
                .toString();
            ps = con.prepareStatement( query );

            ResultSet rs = ps.executeQuery();
            if ( rs.next() )
            {
                // taskId is taken before deserialization, so a row whose data cannot be read is
                // still deleted and null is returned.
                taskId = rs.getInt( 1 );

                ObjectInputStream ois = new ObjectInputStream( new ByteArrayInputStream( rs.getBytes( 2 ) ) );
                try
                {
                    result = (DetailCreateTask)ois.readObject();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            ps.close();

            // When no row matches, taskId stays 0 and nothing is deleted.
            if ( taskId > 0 )
            {
                query = new StringBuilder().append( "DELETE FROM " ).append( tableName ).append( " WHERE id=?" ).toString();
                ps = con.prepareStatement( query );
                ps.setInt( 1, taskId );
                ps.executeUpdate();

                ps.close();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return result;
    }

    public void addTask( DetailCreateTask task )
    {
        try
        {
            String query = new StringBuilder().append( "INSERT INTO " ).append( tableName )
                .append( " (source_id, data) VALUES (?, ?)" ).toString();
            PreparedStatement ps = con.prepareStatement( query );

            // 100000 is only the initial buffer size; the stream grows as needed for larger tasks.
            ByteArrayOutputStream bos = new ByteArrayOutputStream( 100000 );
            ObjectOutputStream oos = new ObjectOutputStream( bos );
            oos.writeObject( task );

            ps.setInt( 1, task.getSourceId() );
            ps.setBytes( 2, bos.toByteArray() );

            ps.executeUpdate();
            ps.close();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
}
