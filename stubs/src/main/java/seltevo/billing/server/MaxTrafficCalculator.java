// Stand-in for the billing kernel's max-traffic task: for each contract the module gives the
// largest monthly amount of the services of max.traffic.sids (module setup); the contract's tree
// is initialised with it and prices it as service max.traffic.sid, whose charge is booked.
package seltevo.billing.server;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.CostSum;
import seltevo.billing.server.contract.bean.ServiceCostCache;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.tariff.TariffTreeSet;
import seltevo.billing.server.task.TaskBase;

public abstract class MaxTrafficCalculator
    extends TaskBase
{
    protected int mid = -1;
    protected Calendar startMonth;
    protected String cids;

    protected abstract String getModule();

    protected abstract long getMaxServiceAmount( int cid, Period period, String sids );

    protected abstract void initTree( TariffModuleTree tree, int cid, Calendar time, int maxService, long maxTraf );

    public void setCids( String cids )
    {
        this.cids = cids;
    }

    public static String getModuleServicesWithoutMaxTraf( Connection con, int mid, ModuleSetup moduleSetup )
        throws Exception
    {
        int maxService = moduleSetup.getInt( "max.traffic.sid", 0 );
        List<Integer> sids = new ArrayList<Integer>();
        PreparedStatement ps = con.prepareStatement( "SELECT id FROM service WHERE mid=? AND id<>? ORDER BY id" );
        ps.setInt( 1, mid );
        ps.setInt( 2, maxService );
        ResultSet rs = ps.executeQuery();
        while( rs.next() )
            sids.add( rs.getInt( 1 ) );
        ps.close();
        return sids.isEmpty() ? "0" : Utils.listToString( sids );
    }

    @Override
    public String getDescription()
    {
        return defaultDescription + "Обсчет максимальных трафиков. Код модуля: " + mid + ". Коды договоров: " + cids;
    }

    @Override
    protected boolean initTask()
    {
        mid = taskSetup.getInt( "mid", -1 );
        startMonth = (Calendar)getOperatingTime().clone();
        startMonth.set( Calendar.DAY_OF_MONTH, 1 );
        return mid > 0;
    }

    @Override
    protected void executeTask()
    {
        Connection con = setup.getDBConnectionFromPool();
        try
        {
            ModuleSetup moduleSetup = setup.getModuleSetup( mid );
            int maxService = moduleSetup.getInt( "max.traffic.sid", 0 );
            String sids = moduleSetup.get( "max.traffic.sids", "" );
            if( maxService <= 0 || Utils.isBlankString( sids ) )
            {
                log.info( "max.traffic.sid or max.traffic.sids not set" );
                return;
            }

            Calendar stopMonth = (Calendar)startMonth.clone();
            stopMonth.set( Calendar.DAY_OF_MONTH, stopMonth.getActualMaximum( Calendar.DAY_OF_MONTH ) );
            Period period = new Period( startMonth.getTime(), stopMonth.getTime() );

            List<Integer> cidList = Utils.stringToIntegerList( cids );
            if( cidList.isEmpty() )
            {
                PreparedStatement ps = con.prepareStatement( "SELECT DISTINCT cid FROM contract_module WHERE mid=?" );
                ps.setInt( 1, mid );
                ResultSet rs = ps.executeQuery();
                while( rs.next() )
                    cidList.add( rs.getInt( 1 ) );
                ps.close();
            }

            ServiceCostCache cache = new ServiceCostCache();
            ContractManager cm = new ContractManager( con );
            for( int cid : cidList )
            {
                long maxTraf = getMaxServiceAmount( cid, period, sids );
                TariffTreeSet tts = cm.getRealtimeTariffTreeSet( cid, startMonth, getModule(), mid, true );
                for( TariffTreeSet.TariffSetEntry entry : tts.getTreeEntryList( stopMonth ) )
                {
                    initTree( entry.getTree(), cid, stopMonth, maxService, maxTraf );

                    TariffRequest req = new TariffRequest();
                    req.setRequestParam( "cid", cid );
                    req.setRequestParam( "time", stopMonth );
                    req.setRequestParam( "sid", maxService );
                    req.setRequestParam( "amount", maxTraf );
                    req.setRequestParam( "action", "calculate" );
                    entry.getTree().processRequest( req );
                    if( req.wasAccepted() )
                    {
                        Float cost = (Float)req.getResponseParam( "cost" );
                        Long divisor = (Long)req.getResponseParam( "divisor" );
                        if( cost != null && divisor != null && divisor > 0 )
                            cache.addAmount( new CostSum( cid, maxService, BigDecimal.valueOf( maxTraf * cost.doubleValue() / divisor ) ) );
                        break;
                    }
                }
            }

            new BalanceUtils( con ).setAccount( con, log, startMonth, cache, String.valueOf( maxService ), cids, 0L );
        }
        catch( Exception e )
        {
            log.error( e.getMessage(), e );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }
    }
}
