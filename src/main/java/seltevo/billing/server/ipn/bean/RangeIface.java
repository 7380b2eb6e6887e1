/*
 * Links an address range to a source id and an interface id, with an optional Iface object that
 * plays no part in equality. equals compares the three ids, while hashCode returns a value cached
 * by makeHash. makeHash must therefore be called after the ids are set and before the object goes
 * into a hash-based collection.
 */
package seltevo.billing.server.ipn.bean;

public class RangeIface
{
    private int rangeId;
    private int sourceId;
    private int ifaceId;
    private Iface iface;

    /**
     * Zero until makeHash runs; the setters don't update it.
     */
    private int hashCode;

    public int getRangeId()
    {
        return rangeId;
    }

    public void setRangeId(int rangeId)
    {
        this.rangeId = rangeId;
    }

    public int getIfaceId()
    {
        return ifaceId;
    }

    public void setIfaceId(int iface)
    {
        this.ifaceId = iface;
    }

    public int getSourceId()
    {
        return sourceId;
    }

    public void setSourceId(int sourceId)
    {
        this.sourceId = sourceId;
    }

    public void makeHash()
    {
        // Joins the ids as text, so range 1, source 23, iface 4 and range 12, source 3, iface 4
        // both hash the string "1234". equals still tells them apart.
        hashCode = ( rangeId + "" + sourceId + ifaceId ).hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = obj instanceof RangeIface;
        if (result)
        {
            RangeIface rangeIface = (RangeIface) obj;
            result = rangeId == rangeIface.getRangeId() && sourceId == rangeIface.getSourceId()
                     && ifaceId == rangeIface.getIfaceId();
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        return hashCode;
    }

    public Iface getIface()
    {
        return iface;
    }

    public void setIface(Iface iface)
    {
        this.iface = iface;
    }
}
