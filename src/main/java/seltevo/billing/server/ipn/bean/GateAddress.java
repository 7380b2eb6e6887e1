/*
 * Plain data holder for the address of one gate: house id, frac, pod, floor and a text form of the
 * address. gateId points back to the owning Gate, which refers to this object through its address
 * field. No value is checked or computed.
 */
package seltevo.billing.server.ipn.bean;

/**
 * Address of a gate, a row of ipn_gate_address_<mid>; a negative house id means no address.
 */
public class GateAddress
{
    private int id;
    /**
     * Id of the Gate this address belongs to.
     */
    private int gateId;
    private int houseId;
    private String frac;
    private int pod;
    private int floor;
    /**
     * Text form of the address, kept next to the house id and the other parts.
     */
    private String address;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getGateId()
    {
        return gateId;
    }

    public void setGateId(int gateId)
    {
        this.gateId = gateId;
    }

    public int getHouseId()
    {
        return houseId;
    }

    public void setHouseId(int houseId)
    {
        this.houseId = houseId;
    }

    public String getFrac()
    {
        return frac;
    }

    public void setFrac(String frac)
    {
        this.frac = frac;
    }

    public int getPod()
    {
        return pod;
    }

    public void setPod(int pod)
    {
        this.pod = pod;
    }

    public int getFloor()
    {
        return floor;
    }

    public void setFloor(int floor)
    {
        this.floor = floor;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }
}
