// Stand-in for the billing kernel's set of a contract's tariff trees: one entry per tariff plan
// period of the contract, with the module's tree of that plan.
package seltevo.billing.server.tariff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.model.Period;

public class TariffTreeSet
{
    private List<TariffSetEntry> entries = new ArrayList<TariffSetEntry>();

    public void addEntry( TariffSetEntry entry )
    {
        entries.add( entry );
    }

    public List<TariffSetEntry> getTreeEntryList( Calendar time )
    {
        List<TariffSetEntry> result = new ArrayList<TariffSetEntry>();
        for( TariffSetEntry entry : entries )
        {
            if( entry.dayCount( time, time, Collections.<Period>emptyList() ) > 0 )
                result.add( entry );
        }
        return result;
    }

    public static class TariffSetEntry
    {
        private TariffModuleTree tree;
        private Date date1;
        private Date date2;

        public TariffSetEntry( TariffModuleTree tree, Date date1, Date date2 )
        {
            this.tree = tree;
            this.date1 = date1;
            this.date2 = date2;
        }

        public TariffModuleTree getTree()
        {
            return tree;
        }

        public Float getPartOnPeriod( Calendar from, Calendar to )
        {
            return getPartOnPeriod( from, to, Collections.<Period>emptyList() );
        }

        /**
         * Доля дней периода from..to, в которые действует тариф, за вычетом дней периодов excluded.
         */
        public Float getPartOnPeriod( Calendar from, Calendar to, List<Period> excluded )
        {
            return (float)dayCount( from, to, excluded ) / (dayOf( to.getTime() ) - dayOf( from.getTime() ) + 1);
        }

        private int dayCount( Calendar from, Calendar to, List<Period> excluded )
        {
            int count = 0;
            for( long day = dayOf( from.getTime() ); day <= dayOf( to.getTime() ); day++ )
            {
                if( inPeriod( day, date1, date2 ) )
                {
                    boolean skip = false;
                    for( Period period : excluded == null ? Collections.<Period>emptyList() : excluded )
                        skip |= inPeriod( day, period.getFromDate(), period.getToDate() );
                    if( !skip )
                        count++;
                }
            }
            return count;
        }

        private static boolean inPeriod( long day, Date date1, Date date2 )
        {
            return (date1 == null || dayOf( date1 ) <= day) && (date2 == null || day <= dayOf( date2 ));
        }

        private static long dayOf( Date date )
        {
            Calendar c = Calendar.getInstance();
            c.setTime( date );
            return (date.getTime() + c.get( Calendar.ZONE_OFFSET ) + c.get( Calendar.DST_OFFSET )) / 86400000L;
        }
    }
}
