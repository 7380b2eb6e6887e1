/*
 * Holds one rule that maps packets to a service: interface, direction, address and port ranges, a
 * DiffServ bit pattern, validity dates and a position. isCoinside tests a packet against it. The
 * pattern string is turned into a value and a mask whenever it is set or loaded. serializeToString
 * and loadFromString move the fields through a key/value string.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.Utils;

public class ServiceLink
{
	/**
	 * Direction codes; a direct of 0 means any direction.
	 */
	public static final int OUTGOING_PACKET=1;
	public static final int INCOMING_PACKET=2;
	
	/**
	 * Interface value meaning the rule ignores the interface.
	 */
	public static final int ANY_IFACE=-1;
	
	private int ID;
	private int planId;
	private int pos;
	private Calendar date1;
	private Calendar date2;
	private int sourceID;
	private int iface;
	private int direct;
	private long addr1;
	private long addr2;
	private int port1;
	private int port2;
	public int serviceID;
	private String comment;
	/**
	 * Value that the masked packet DiffServ must equal, or -1 when the pattern could not be
	 * parsed, which turns the check off.
	 */
	private int diffServ;
	/**
	 * Has a 1 where the pattern had 0 or 1; x positions become 0 and are ignored.
	 */
	private int diffServMask;
	private String diffServString;
	
	public int getID() {
		return ID;
	}
	public void setID( int id ) {
		ID=id;
	}
	
	public int getPos()
	{
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}
	
	public Calendar getDate1() {
		return date1;
	}

	public void setDate1(Calendar date1) {
		this.date1 = date1;
	}

	public Calendar getDate2() {
		return date2;
	}

	public void setDate2(Calendar date2) {
		this.date2 = date2;
	}
	
	public int getSourceID() {
		return sourceID;
	}

	public void setSourceID(int sourceID) {
		this.sourceID = sourceID;
	}
	
	/**
	 * Направление
	 */
	public int getDirect() {
		return direct;
	}
	/**
	 * Направление
	 */	
	public void setDirect(int direct)	{
		this.direct=direct;
	}
	
	
	/**
	 * От IP адреса
	 */
	public long getAddr1() {
		return addr1;
	}
	/**
	 * От IP адреса
	 */
	public void setAddr1(long addr1)	{
		this.addr1=addr1;
	}

	/**
	 * До IP адреса
	 */
	public long getAddr2() {
		return addr2;
	}

	/**
	 * До IP адреса
	 */
	public void setAddr2(long addr2)
	{
		this.addr2=addr2;
	}
	
	/**
	 * От порта
	 */
	public int getPort1() {
		return port1;
	}
	/**
	 * От порта
	 */
	public void setPort1(int port1) {
		this.port1=port1;
	}
	
	/**
	 * До порта
	 */
	public int getPort2() {
		return port2;
	}
	/**
	 * До порта 
	 */
	public void setPort2(int port2) {
		this.port2=port2;
	}

	/**
	 * ID услуги
	 */
	public int getServiceID()
	{
		return serviceID;
	}

	/**
	 * ID услуги
	 */
	public void setServiceID( int id )
	{
		this.serviceID=id;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getDiffServString() {
		return diffServString;
	}
	/**
	 * Keeps the string and the derived value and mask in step; both setting and loading the
	 * pattern go through updateDiffServ.
	 */
	public void setDiffServString(String diffServString) {
		this.diffServString = diffServString;
		updateDiffServ( diffServString );
	}
	/**
	 * Example: "1x0.1" loses the dot and becomes "1x01". The value parses "1001" as 9 and the mask
	 * parses "1011" as 11, so a packet matches when (ds & 11) == 9. A null pattern throws inside
	 * and gives value -1 and mask 0.
	 */
	private void updateDiffServ(String diffServ) {
		// '.' remove 
		// 'x' -> '0' set to 0
		// [0|1] -> '1' set to 1
		try {
			diffServ = diffServ.replaceAll( "\\.", "" );
			this.diffServ = Integer.parseInt( diffServ.replaceAll( "x", "0" ), 2 );
			this.diffServMask = Integer.parseInt( diffServ.replaceAll( "[01]", "1" ).replaceAll( "x", "0" ), 2 );
		} catch(Exception e) {
			this.diffServ = -1;
			this.diffServMask = 0;
		}
	}
	public int getDiffServ() {
		return diffServ;
	}
	public int getDiffServMask() {
		return diffServMask;
	}
	/**
	 * A bound of 0 for addresses or ports, a direct of 0 and an iface of ANY_IFACE each mean
	 * unbounded; bounds that are set are inclusive. For example, addr1=100 with addr2=0 accepts
	 * any addr of 100 or more. Returns true only if every test passes.
	 */
	public boolean isCoinside( int direct, long addr, int port, int iface, int diffServ )
	{
		//checking interface:
		if( (this.iface!=ANY_IFACE)&&(iface!=this.iface) ) return false;
		
		if( (this.direct!=0)&&(direct!=this.direct) )
		{
			return false;
		}
		
		if( ((addr1!=0) && ( addr1 > addr )) || ((addr2!=0) && ( addr2 < addr ) ) )
		{
			return false;
		}
		
		if( (this.diffServ!=-1) && ((diffServ & diffServMask) != this.diffServ)) {
			return false;
		}
		
		if( ((port1!=0)&&( port1 > port )) || ((port2!=0)&&( port2 < port )) )
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public String toString()
	{
		// Describes the direction, then the address range and the port range, each only when
		// either end is non-zero. Dates, interface and DiffServ are left out.
		StringBuffer result=new StringBuffer(50);
		switch( direct )
		{
			case OUTGOING_PACKET:
				result.append( "Исходящий" );
				break;
			case INCOMING_PACKET:
				result.append( "Входящий" );
				break;
			default:
				result.append( "Любой" );
		}
		
		if( (addr1!=0)||(addr2!=0) )
		{
			result.append( " " );
			result.append( IPUtils.convertLongIpToString( addr1 ) );
			result.append( " - " ); 
			result.append( IPUtils.convertLongIpToString( addr2 ) );
		}
			
		if( (port1!=0)||(port2!=0) )
		{
			result.append( " [" );
			result.append( port1 );
			result.append( " - " );
			result.append( port2 );
			result.append( " ]" );
		}
		
		return result.toString(); 
	}
	public int getIface()
	{
		return iface;
	}
	public void setIface(int iface)
	{
		this.iface = iface;
	}
	
	/**
	 * Dates are written as dd.MM.yyyy; planId is not included.
	 */
	public String serializeToString()
	{
		Map<String, String> data=new HashMap<String, String>();
		data.put( "id", String.valueOf( ID ) );
		data.put( "pos", String.valueOf( pos ) );
		data.put( "date1", TimeUtils.format( this.date1, "dd.MM.yyyy" ) );
		data.put( "date2", TimeUtils.format( this.date2, "dd.MM.yyyy" ) );
		data.put( "source", String.valueOf( sourceID ) );
		data.put( "iface", String.valueOf( iface ) );
		data.put( "direct", String.valueOf( direct ) );
		data.put( "addr1", String.valueOf( addr1 ) );
		data.put( "addr2", String.valueOf( addr2 ) );
		data.put( "port1", String.valueOf( port1 ) );
		data.put( "port2", String.valueOf( port2 ) );
		data.put( "sid", String.valueOf( serviceID ) );
		data.put( "comment", comment );
		data.put( "diffServ", diffServString );
		
		return Utils.pairHashToString( data );
	}
	
	/**
	 * The id key written by serializeToString is not read, so ID keeps its current value.
	 * updateDiffServ runs last so that the value and mask follow the loaded pattern.
	 */
	public void loadFromString( String data )
	{
		Map<String, String> dataMap=Utils.stringToPairsHash(  data );
		pos=Utils.parseInt( dataMap.get( "pos" ) );
		date1=TimeUtils.parseCalendar( dataMap.get( "date1" ), "dd.MM.yyyy" );
		date2=TimeUtils.parseCalendar( dataMap.get( "date2" ), "dd.MM.yyyy" );
		sourceID=Utils.parseInt( dataMap.get( "source"  ) );
		iface=Utils.parseInt( dataMap.get( "iface"  ) );
		direct=Utils.parseInt( dataMap.get( "direct" ) );
		addr1=Utils.parseLong( dataMap.get( "addr1" ) );
		addr2=Utils.parseLong( dataMap.get( "addr2" ) );
		port1=Utils.parseInt( dataMap.get( "port1" ) );
		port2=Utils.parseInt( dataMap.get( "port2" ) );
		serviceID=Utils.parseInt( dataMap.get( "sid" ) );
		comment=Utils.maskNull( dataMap.get( "comment" ) );
		diffServString=Utils.maskNull( dataMap.get( "diffServ" ) );
		updateDiffServ( diffServString );
	}
	public int getPlanId() {
		return planId;
	}
	public void setPlanId(int planId) {
		this.planId = planId;
	}
}
