// Stand-in for the billing host's AddressStruct (the parts of a postal address): only the members the ipn module calls.
package seltevo.billing.server.admin.bean;

public class AddressStruct
{
	private String index;
	private String city;
	private String area;
	private String quarter;
	private String street;
	private String house;
	private String frac;
	private String pod;
	private String floor;

	public String getIndex()
	{
		return index;
	}

	public void setIndex( String index )
	{
		this.index = index;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity( String city )
	{
		this.city = city;
	}

	public String getArea()
	{
		return area;
	}

	public void setArea( String area )
	{
		this.area = area;
	}

	public String getQuarter()
	{
		return quarter;
	}

	public void setQuarter( String quarter )
	{
		this.quarter = quarter;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet( String street )
	{
		this.street = street;
	}

	public String getHouse()
	{
		return house;
	}

	public void setHouse( String house )
	{
		this.house = house;
	}

	public String getFrac()
	{
		return frac;
	}

	public void setFrac( String frac )
	{
		this.frac = frac;
	}

	public String getPod()
	{
		return pod;
	}

	public void setPod( String pod )
	{
		this.pod = pod;
	}

	public String getFloor()
	{
		return floor;
	}

	public void setFloor( String floor )
	{
		this.floor = floor;
	}
}
