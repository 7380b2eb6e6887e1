// Stand-in for the billing kernel's error log of periodic tasks (table periodic_error_log): errors
// are collected under a module, marker and month and written by processErrors.
package seltevo.billing.server.admin.errorlog.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PeriodicErrorManager
{
    private static final int CAP = 100;

    private Connection con;
    private int mid;
    private String module;
    private String marker;
    private Date month;
    private List<String[]> errors = new ArrayList<String[]>();

    public PeriodicErrorManager( Connection con )
    {
        this.con = con;
    }

    public void initErrorMessage( int mid, String module, String marker, Date month )
    {
        this.mid = mid;
        this.module = module;
        this.marker = marker;
        this.month = month;
    }

    public void addErrorToList( String subject, String text )
    {
        if( !isCapReached() )
            errors.add( new String[] { subject, text } );
    }

    public int getCounter()
    {
        return errors.size();
    }

    public boolean isCapReached()
    {
        return errors.size() >= CAP;
    }

    public void deleteErrorsByMarker( String marker, Date month )
        throws Exception
    {
        PreparedStatement ps = con.prepareStatement( "DELETE FROM periodic_error_log WHERE mid=? AND marker=? AND month=?" );
        ps.setInt( 1, mid );
        ps.setString( 2, marker );
        ps.setDate( 3, new java.sql.Date( month.getTime() ) );
        ps.executeUpdate();
        ps.close();
    }

    public void processErrors()
        throws Exception
    {
        PreparedStatement ps = con.prepareStatement( "INSERT INTO periodic_error_log (mid, module, marker, month, dt, subject, text) VALUES (?, ?, ?, ?, NOW(), ?, ?)" );
        for( String[] error : errors )
        {
            ps.setInt( 1, mid );
            ps.setString( 2, module );
            ps.setString( 3, marker );
            ps.setDate( 4, new java.sql.Date( month.getTime() ) );
            ps.setString( 5, error[0] );
            ps.setString( 6, error[1] );
            ps.executeUpdate();
        }
        ps.close();
        errors.clear();
    }
}
