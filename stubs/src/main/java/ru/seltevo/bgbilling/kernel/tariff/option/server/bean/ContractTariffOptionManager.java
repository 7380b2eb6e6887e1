// Stand-in for the billing kernel's contract tariff options (table contract_tariff_option).
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class ContractTariffOptionManager
{
    private Connection con;

    public ContractTariffOptionManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Опции, действующие в момент time.
     */
    public ContractTariffOptionList getContractRealtimeTariffOptionList( int cid, Date time )
        throws SQLException
    {
        return getList( cid, time, time );
    }

    /**
     * Опции, действовавшие хотя бы часть месяца даты month.
     */
    public ContractTariffOptionList getRoundContractRealtimeTariffOptionList( int cid, Date month )
        throws SQLException
    {
        Calendar from = Calendar.getInstance();
        from.setTime( month );
        from.set( Calendar.DAY_OF_MONTH, 1 );
        from.set( Calendar.HOUR_OF_DAY, 0 );
        from.set( Calendar.MINUTE, 0 );
        from.set( Calendar.SECOND, 0 );
        Calendar to = (Calendar)from.clone();
        to.add( Calendar.MONTH, 1 );
        to.add( Calendar.SECOND, -1 );
        return getList( cid, from.getTime(), to.getTime() );
    }

    private ContractTariffOptionList getList( int cid, Date from, Date to )
        throws SQLException
    {
        ContractTariffOptionList result = new ContractTariffOptionList();
        PreparedStatement ps = con.prepareStatement( "SELECT DISTINCT option_id FROM contract_tariff_option WHERE cid=? AND " +
                                                     "(time1 IS NULL OR time1<=?) AND (time2 IS NULL OR time2>=?) ORDER BY option_id" );
        ps.setInt( 1, cid );
        ps.setTimestamp( 2, new Timestamp( to.getTime() ) );
        ps.setTimestamp( 3, new Timestamp( from.getTime() ) );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
            result.add( rs.getInt( 1 ) );
        ps.close();
        return result;
    }
}
