/*
 * Plain data holder for one interface of a source, identified by its source id and its number
 * within that source, with a title and the id of the zone it lies in. Nothing is checked or
 * derived.
 */
package seltevo.billing.server.ipn.bean;

/**
 * Interface of a source, a row of ipn_iface_<mid>; zoneId may be one of the built-in zones -1, -2,
 * -3.
 */
public class Iface
{
    private int id;
    /**
     * Number of the interface within its source; the tests give the same number 1 to interfaces of
     * two different sources.
     */
    private int number;
    private int sourceId;
    private String title;
    /**
     * Either the id of a stored zone or one of the built-in negative ids.
     */
    private int zoneId;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getNumber()
    {
        return number;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }

    public int getSourceId()
    {
        return sourceId;
    }

    public void setSourceId(int sourceId)
    {
        this.sourceId = sourceId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public int getZoneId()
    {
        return zoneId;
    }

    public void setZoneId(int zoneId)
    {
        this.zoneId = zoneId;
    }
}
