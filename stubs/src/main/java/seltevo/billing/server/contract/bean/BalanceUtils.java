// Stand-in for the billing kernel's balance: monthly charges per service in contract_account,
// payments in contract_payment.
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

public class BalanceUtils
{
    private Connection con;

    public BalanceUtils( Connection con )
    {
        this.con = con;
    }

    /**
     * Заменяет начисления месяца по услугам moduleSids (и договорам cids, если заданы) суммами из cache.
     */
    public void setAccount( Connection con, Logger log, Calendar month, ServiceCostCache cache, String moduleSids, String cids, long uid )
        throws Exception
    {
        int yy = month.get( Calendar.YEAR );
        int mm = month.get( Calendar.MONTH ) + 1;

        String query = "DELETE FROM contract_account WHERE yy=? AND mm=? AND sid IN (" + Utils.listToString( Utils.stringToIntegerList( moduleSids ) ) + ")";
        if( Utils.notBlankString( cids ) )
            query += " AND cid IN (" + Utils.listToString( Utils.stringToIntegerList( cids ) ) + ")";
        PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, yy );
        ps.setInt( 2, mm );
        ps.executeUpdate();
        ps.close();

        ps = con.prepareStatement( "INSERT INTO contract_account (yy, mm, cid, sid, summa) VALUES (?, ?, ?, ?, ?)" );
        int count = 0;
        for( Map.Entry<Integer, Map<Integer, BigDecimal>> contract : cache.sums.entrySet() )
        {
            for( Map.Entry<Integer, BigDecimal> service : contract.getValue().entrySet() )
            {
                ps.setInt( 1, yy );
                ps.setInt( 2, mm );
                ps.setInt( 3, contract.getKey() );
                ps.setInt( 4, service.getKey() );
                ps.setBigDecimal( 5, service.getValue() );
                ps.executeUpdate();
                count++;
            }
        }
        ps.close();
        log.info( "Account " + mm + "." + yy + ": " + count + " rows" );
    }

    /**
     * Платежи по дату date минус начисления по месяц этой даты включительно.
     */
    public BigDecimal getBalance( Date date, int cid )
        throws Exception
    {
        Calendar month = new GregorianCalendar();
        month.setTime( date );

        PreparedStatement ps = con.prepareStatement( "SELECT (SELECT IFNULL(SUM(summa), 0) FROM contract_payment WHERE cid=? AND dt<=?) - " +
                                                     "(SELECT IFNULL(SUM(summa), 0) FROM contract_account WHERE cid=? AND yy*12+mm<=?)" );
        ps.setInt( 1, cid );
        ps.setDate( 2, new java.sql.Date( date.getTime() ) );
        ps.setInt( 3, cid );
        ps.setInt( 4, month.get( Calendar.YEAR ) * 12 + month.get( Calendar.MONTH ) + 1 );
        ResultSet rs = ps.executeQuery();
        rs.next();
        BigDecimal result = rs.getBigDecimal( 1 );
        ps.close();
        return result;
    }
}
