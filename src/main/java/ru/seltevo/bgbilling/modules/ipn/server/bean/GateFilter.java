package ru.seltevo.bgbilling.modules.ipn.server.bean;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.common.Utils;

/**
 * Filter criteria for gates. Every int field starts at -1 and the strings at null, and those
 * values mean the criterion is not set.
 */
public class GateFilter
{
    private String host = null;
    private int type = -1;
    private String comment = null;
    private int cityId = -1;
    private int streetId = -1;
    private int areaId = -1;
    private int quarterId = -1;
    private int house = -1;
    private String frac = null;
    private int pod = -1;
    private int floor = -1;
    private int gateId = -1;
    private int cid = -1;
    /**
     * Only settable in code; parseFromRequest never reads it, so it keeps false unless
     * setLoadParents is called.
     */
    private boolean loadParents = false;
    
    /**
     * @return the host
     */
    public String getHost() 
    {
        return host;
    }
    /**
     * @param host the host to set
     */
    public void setHost( String host ) 
    {
        this.host = host;
    }
    /**
     * Overwrites the host, address, type and comment fields from request parameters. A parameter
     * that is missing or does not parse as an int falls back to -1. gateId, cid and loadParents
     * are left as they were.
     */
    public void parseFromRequest( HttpServletRequest request )
    {
        // getParameter returns null for an absent parameter, so host, frac and comment become null
        // rather than keeping an earlier value.
        host = request.getParameter( "host" );
        cityId = Utils.parseInt( request.getParameter( "cityId" ), -1 );
        streetId = Utils.parseInt( request.getParameter( "streetId" ), -1 );
        areaId = Utils.parseInt( request.getParameter( "areaId" ), -1 );
        quarterId = Utils.parseInt( request.getParameter( "quarterId" ), -1 );
        house = Utils.parseInt( request.getParameter( "house" ), -1 );
        // frac is kept as a raw string and is not parsed, so a value such as "a" goes through
        // unchanged.
        frac = request.getParameter( "frac" );
        pod = Utils.parseInt( request.getParameter( "pod" ), -1 );
        floor = Utils.parseInt( request.getParameter( "floor" ), -1 );
        type = Utils.parseInt( request.getParameter( "type" ), -1 );
        comment= request.getParameter( "comment" );
    }
    /**
     * @return the type
     */
    public int getType() 
    {
        return type;
    }
    /**
     * @param type the type to set
     */
    public void setType( int type ) 
    {
        this.type = type;
    }
    /**
     * @return the comment
     */
    public String getComment() 
    {
        return comment;
    }
    /**
     * @param comment the comment to set
     */
    public void setComment( String comment ) 
    {
        this.comment = comment;
    }
    /**
     * @return the cityId
     */
    public int getCityId() 
    {
        return cityId;
    }
    /**
     * @param cityId the cityId to set
     */
    public void setCityId( int cityId ) 
    {
        this.cityId = cityId;
    }
    /**
     * @return the areaId
     */
    public int getAreaId() 
    {
        return areaId;
    }
    /**
     * @param areaId the areaId to set
     */
    public void setAreaId( int areaId ) 
    {
        this.areaId = areaId;
    }
    /**
     * @return the quarterId
     */
    public int getQuarterId() 
    {
        return quarterId;
    }
    /**
     * @param quarterId the quarterId to set
     */
    public void setQuarterId( int quarterId ) 
    {
        this.quarterId = quarterId;
    }
    /**
     * @return the house
     */
    public int getHouse() 
    {
        return house;
    }
    /**
     * @param house the house to set
     */
    public void setHouse( int house ) 
    {
        this.house = house;
    }
    /**
     * @return the frac
     */
    public String getFrac() 
    {
        return frac;
    }
    /**
     * @param frac the frac to set
     */
    public void setFrac( String frac ) 
    {
        this.frac = frac;
    }
    /**
     * @return the streetId
     */
    public int getStreetId() 
    {
        return streetId;
    }
    /**
     * @param streetId the streetId to set
     */
    public void setStreetId( int streetId ) 
    {
        this.streetId = streetId;
    }
    /**
     * @return the pod
     */
    public int getPod() 
    {
        return pod;
    }
    /**
     * @param pod the pod to set
     */
    public void setPod( int pod ) 
    {
        this.pod = pod;
    }
    /**
     * @return the floor
     */
    public int getFloor() 
    {
        return floor;
    }
    /**
     * @param floor the floor to set
     */
    public void setFloor( int floor ) 
    {
        this.floor = floor;
    }
    /**
     * @return the gateId
     */
    public int getGateId() 
    {
        return gateId;
    }
    /**
     * @param gateId the gateId to set
     */
    public void setGateId( int gateId ) 
    {
        this.gateId = gateId;
    }
    /**
     * @return the cid
     */
    public int getCid() 
    {
        return cid;
    }
    /**
     * @param cid the cid to set
     */
    public void setCid( int cid ) 
    {
        this.cid = cid;
    }
    /**
     * @return the loadParents
     */
    public boolean isLoadParents() 
    {
        return loadParents;
    }
    /**
     * @param loadParents the loadParents to set
     */
    public void setLoadParents( boolean loadParents ) 
    {
        this.loadParents = loadParents;
    }
}
