/*
 * Bean for one address range of a contract. The range is a start and an end address, each held as
 * an unsigned 32-bit value in a long, or a start address with a prefix mask, together with a port
 * span, a validity period and plan references. checkAddressRange validates these fields together
 * and returns null or the first error message. The toString variants render the same address part,
 * each with a different period and source text.
 */
package ru.seltevo.bgbilling.modules.ipn.common.bean;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;

import java.util.Calendar;

public class AddressRange
{
    private int ID;
    private int contractID;
    private int objectId;

    /**
     * The validation requires date1. A null date2 is accepted, and then the range has no end.
     */
    private Calendar date1;
    private Calendar date2;
    /**
     * Ports must lie in 0..0xFFFF, with port1 not above port2, for checkAddressRange to pass.
     */
    private int port1;
    private int port2;
    /**
     * Addresses are stored as long so that the full unsigned span 0..0xFFFFFFFF fits;
     * checkAddressRange rejects values outside it.
     */
    private long addr1;
    private long addr2;
    private String comment;

    private String sources;

    private int planId;

    private int personalPlanId;

    /**
     * A negative mask, including the default -1, makes validation treat addr1..addr2 as a range. A
     * mask of 0..32 means addr1 plus a prefix length, and addr2 is then not checked.
     */
    private int mask = -1;

    private int resourceId;

    public final int getResourceId()
    {
        return this.resourceId;
    }

    public final void setResourceId( int resourceId )
    {
        this.resourceId = resourceId;
    }

    public int getPersonalPlanId()
    {
        return personalPlanId;
    }

    public void setPersonalPlanId( int personalPlanId )
    {
        this.personalPlanId = personalPlanId;
    }

    public int getPlanId()
    {
        return planId;
    }

    public void setPlanId( int planId )
    {
        this.planId = planId;
    }

    public Calendar getDate1()
    {
        return date1;
    }

    public void setDate1( Calendar date1 )
    {
        this.date1 = date1;
    }

    public Calendar getDate2()
    {
        return date2;
    }

    public void setDate2( Calendar date2 )
    {
        this.date2 = date2;
    }

    public int getPort1()
    {
        return port1;
    }

    public void setPort1( int port1 )
    {
        this.port1 = port1;
    }

    public int getPort2()
    {
        return port2;
    }

    public void setPort2( int port2 )
    {
        this.port2 = port2;
    }

    public int getContractID()
    {
        return contractID;
    }

    public void setContractID( int contractID )
    {
        this.contractID = contractID;
    }

    public int getID()
    {
        return ID;
    }

    public void setID( int ID )
    {
        this.ID = ID;
    }

    public long getAddr1()
    {
        return addr1;
    }

    public void setAddr1( long addr1 )
    {
        this.addr1 = addr1;
    }

    public long getAddr2()
    {
        return addr2;
    }

    public void setAddr2( long addr2 )
    {
        this.addr2 = addr2;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    /**
     * Runs the checks in a fixed order: addresses, then ports, then dates. It returns the first
     * failure's message, or null when every check passes. For example, mask -1 with addr1 5 and
     * addr2 3 fails the range check, and the ports are never examined. Mask 33 with addr1 10
     * yields the mask message.
     */
    public String checkAddressRange()
    {
        String result = null;

        if( mask >= 0 )
        {
            if( ( addr1 >= 0 ) && ( addr1 <= 0xFFFFFFFFL ) )
            {
                if( mask > 32 )
                    result = "Некорректно указана маска";
            }
            else
                result = "Некорректно указан адрес";
        }
        else
        {
            // In range mode both ends must be inside the 32-bit span and in order, so a single
            // address is written as addr1 equal to addr2.
            if( ( addr1 < 0 ) || ( addr1 > 0xFFFFFFFFL ) || ( addr2 < 0 ) || ( addr2 > 0xFFFFFFFFL ) || ( addr1 > addr2 ) )
                result = "Некорректно указан диапазон адресов";
        }

        if( result == null )
        {
            if( ( port1 >= 0 ) && ( port1 <= 0xFFFF ) && ( port2 >= 0 ) && ( port2 <= 0xFFFF ) && ( port1 <= port2 ) )
            {
                // do nothing
            }
            else
                result = "Неверный диапазон портов";

            if( result == null )
            {
                // Equal dates pass, since only a date1 strictly after date2 fails.
                if( ( date1 == null ) || ( ( date2 != null ) && date1.after( date2 ) ) )
                    result = "Неверные даты";
            }
        }

        return result;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // The second address is appended only when it differs, so a one-address range prints as a
        // bare address.
        sb.append( IPUtils.convertLongIpToString( addr1 ) );
        if( addr2 != addr1 )
        {
            sb.append( " - " );
            sb.append( IPUtils.convertLongIpToString( addr2 ) );
        }
        sb.append( "(" );
        sb.append( TimeUtils.format( date1, "dd.MM.yyyy" ) );
        sb.append( "-" );
        sb.append( TimeUtils.format( date2, "dd.MM.yyyy" ) );
        sb.append( ") " );

        return sb.toString();
    }

    /**
     * Address part only, with no period.
     */
    public String toShortString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( IPUtils.convertLongIpToString( addr1 ) );
        if( addr2 != addr1 )
        {
            sb.append( " - " );
            sb.append( IPUtils.convertLongIpToString( addr2 ) );
        }

        return sb.toString();
    }

    /**
     * The parameter, not the sources field, is printed between the addresses and the period. Here
     * the address pair is joined by a dash with no spaces.
     */
    public String toString( StringBuilder sources )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( IPUtils.convertLongIpToString( addr1 ) );
        if( addr2 != addr1 )
        {
            sb.append( "-" );
            sb.append( IPUtils.convertLongIpToString( addr2 ) );
        }
        sb.append( " " );
        sb.append( sources );
        sb.append( " (" );
        sb.append( TimeUtils.format( date1, "dd.MM.yyyy" ) );
        sb.append( "-" );
        sb.append( TimeUtils.format( date2, "dd.MM.yyyy" ) );
        sb.append( ") " );

        return sb.toString();
    }

    /**
     * Same layout as toString(), but with a space before the opening bracket and spaced separators
     * in both pairs.
     */
    public String toStringWithoutSource()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( IPUtils.convertLongIpToString( addr1 ) );
        if( addr2 != addr1 )
        {
            sb.append( " - " );
            sb.append( IPUtils.convertLongIpToString( addr2 ) );
        }
        sb.append( " (" );
        sb.append( TimeUtils.format( date1, "dd.MM.yyyy" ) );
        sb.append( " - " );
        sb.append( TimeUtils.format( date2, "dd.MM.yyyy" ) );
        sb.append( ") " );

        return sb.toString();
    }

    public int getObjectId()
    {
        return objectId;
    }

    public void setObjectId( int objectId )
    {
        this.objectId = objectId;
    }

    public String getSources()
    {
        return sources;
    }

    public void setSources( String sources )
    {
        this.sources = sources;
    }

    public int getMask()
    {
        return mask;
    }

    public void setMask( int mask )
    {
        this.mask = mask;
    }
}
