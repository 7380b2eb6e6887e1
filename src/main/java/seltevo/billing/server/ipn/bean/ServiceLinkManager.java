/*
 * Loads, saves and deletes ServiceLink rows in the ipn_service_ table suffixed with mid, mapping
 * each row through loadFromResultSet. Reads are ordered by pos, the order in which ServiceFinder
 * tries links, so pos decides which link wins when several match. updatePlanLinks replaces a
 * plan's whole set by deleting and reinserting, and copyLinks duplicates one plan's rows under
 * another plan id. Errors are printed and swallowed, leaving empty lists or null.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceLinkManager
{
	private int mid=-1;
	private Connection con;
	
	public ServiceLinkManager(Connection con, int mid)
	{
		this.con=con;
		this.mid=mid;
	}
	
	/**
	 * Every link of every plan, ordered by pos.
	 */
	public List<ServiceLink> getServiceLinkList()
	{
		List<ServiceLink> result=new ArrayList<ServiceLink>();
		
		String query=null;
		PreparedStatement ps=null;
		try
		{
			query=new StringBuilder( "SELECT * FROM ipn_service_" ).append( mid ).append( " ORDER BY pos" ).toString();
			ps=con.prepareStatement( query );
			ResultSet rs=ps.executeQuery();
			while( rs.next() )
			{
				ServiceLink sl=new ServiceLink();
				loadFromResultSet( rs, sl );
				result.add( sl );
			}
			ps.close();
			return result;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * A sid above 0 adds a service filter. A non-null date keeps links whose date1..date2 range
	 * contains it, with a null end counting as open. Placeholders 2 and 3 exist only when a date
	 * is given, hence the conditional binding.
	 */
	public List<ServiceLink> getServiceLinkList( int plan, int sid, Calendar date )
	{
		List<ServiceLink> result=new ArrayList<ServiceLink>();
		
		String query=null;
		PreparedStatement ps=null;
		try
		{
			query=new StringBuilder( "SELECT * FROM ipn_service_" ).append( mid ).append( " WHERE plan_id=? " ).toString();
			
			// sid is appended as a literal, so it takes no placeholder and the date placeholders
			// stay at 2 and 3.
			if( sid > 0 ) query+=" AND sid=" + sid; 
			if( date!=null ) query+=" AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";
			
			query+=" ORDER BY pos";
			ps=con.prepareStatement( query );
			
			ps.setInt( 1, plan );
			if( date!=null )
			{
				ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( date ) );
				ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( date ) );
			}
			
			ResultSet rs=ps.executeQuery();
			while( rs.next() )
			{
				ServiceLink sl=new ServiceLink();
				loadFromResultSet( rs, sl );
				result.add( sl );
			}
			ps.close();
			return result;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Links valid on date for sourceId, where a row with source 0 matches every source. Ordering
	 * by plan_id then pos keeps each plan's links together in match order. A null date returns an
	 * empty list without querying.
	 */
	public List<ServiceLink> getServiceLinkList( Calendar date, int sourceId )
	{
		List<ServiceLink> result=new ArrayList<ServiceLink>( 100 );
		
		if( date==null )
		{
			System.err.println( "ipn.ServiceFinder::getServiceLinkList() date=NULL" );
			return  result;
		}
		
		String query=null;
		PreparedStatement ps=null;
		try
		{
			query=new StringBuilder( "SELECT * FROM ipn_service_" ).append( mid )
					.append( " WHERE ( date1 IS NULL OR date1<=? ) AND ( date2 IS NULL OR date2 >=? )" )
					.append( " AND (source=0 OR source=?) " )
					.append( " ORDER BY plan_id, pos" ).toString();
			ps=con.prepareStatement( query );
			
			ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( date ) );
			ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( date ) );
			ps.setInt( 3, sourceId );
			
			ResultSet rs=ps.executeQuery();
			while( rs.next() )
			{
				ServiceLink sl=new ServiceLink();
				loadFromResultSet( rs, sl );
				result.add( sl );
			}
			ps.close();
			return result;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Null when no row has this id.
	 */
	public ServiceLink getServiceLink( int id )
	{
		ServiceLink result=null;
		
		String query=null;
		PreparedStatement ps=null;
		try
		{
			query=new StringBuilder( "SELECT * FROM ipn_service_" ).append( mid ).append( " WHERE id=?" ).toString();
			ps=con.prepareStatement( query );
			
			ps.setInt( 1, id );
			
			ResultSet rs=ps.executeQuery();
			if( rs.next() )
			{
				result=new ServiceLink();
				loadFromResultSet( rs, result );
			}
			ps.close();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * An ID of 0 or below inserts; otherwise the row with that ID is updated. Parameter 14 differs
	 * between the two: plan_id on insert, the row id on update, so an update never moves a link to
	 * another plan. The new row's generated id is not read back.
	 */
	public void updateServiceLink( ServiceLink sl )
	{
		String query=null;
		PreparedStatement ps=null;
		try
		{
			if( sl.getID() <= 0 )
			{
				query=new StringBuilder( "INSERT INTO ipn_service_" ).append( mid )
						.append( " ( pos, date1, date2, source, direct, addr1, addr2, port1, port2, sid, comment, iface, diff_serv, plan_id ) " )
						.append( " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" ).toString();
				ps=con.prepareStatement( query );
				ps.setInt( 14, sl.getPlanId() );
			}
			else
			{
				query=new StringBuilder( "UPDATE ipn_service_" ).append( mid )
						.append( " SET pos=?, date1=?, date2=?, source=?, direct=?, addr1=?, addr2=?, " )
						.append( "port1=?, port2=?, sid=?, comment=?, iface=?, diff_serv=? WHERE id=?" ).toString();
				ps=con.prepareStatement( query );
				ps.setInt( 14, sl.getID() );
			}
			
			// Parameters 1 to 13 name the same columns in both statements.
			ps.setInt( 1, sl.getPos() );
			ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( sl.getDate1() ) );
			ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( sl.getDate2() ) );
			ps.setInt( 4, sl.getSourceID() );
			ps.setInt( 5, sl.getDirect() );
			ps.setLong( 6, sl.getAddr1() );
			ps.setLong( 7, sl.getAddr2() );
			ps.setInt( 8, sl.getPort1() );
			ps.setInt( 9, sl.getPort2() );
			ps.setInt( 10, sl.getServiceID() );
			ps.setString( 11, sl.getComment() );
			ps.setInt( 12, sl.getIface() );
			ps.setString( 13, sl.getDiffServString() );
			
			ps.executeUpdate();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * setDiffServString comes last so the DiffServ value and mask are derived from the stored
	 * pattern. A NULL diff_serv gives value -1 and turns that check off.
	 */
	private void loadFromResultSet( ResultSet rs, ServiceLink sl ) throws SQLException
	{
		sl.setID( rs.getInt( "id" ) );
		sl.setPos( rs.getInt( "pos" ) );
		sl.setDate1( TimeUtils.convertDateToCalendar( rs.getDate( "date1" ) ) );
		sl.setDate2( TimeUtils.convertDateToCalendar( rs.getDate( "date2" ) ) );
		sl.setAddr1( rs.getLong( "addr1" ) );
		sl.setAddr2( rs.getLong( "addr2" ) );
		sl.setPort1( rs.getInt( "port1" ) );
		sl.setPort2( rs.getInt( "port2" ) );
		sl.setServiceID( rs.getInt( "sid" ) );
		sl.setSourceID( rs.getInt( "source" ) );
		sl.setDirect( rs.getInt( "direct" ) );
		sl.setComment( rs.getString( "comment" ) );
		sl.setIface(rs.getInt( "iface" ));
		sl.setPlanId( rs.getInt( "plan_id" ) );
		sl.setDiffServString( rs.getString( "diff_serv" ) );
	}
	
	public void deleteServiceLink( int id )
	{
		String query=null;
		PreparedStatement ps=null;
		try
		{
			query=new StringBuilder( "DELETE FROM ipn_service_" ).append( mid ).append( " WHERE id=?" ).toString();
			ps=con.prepareStatement( query );
			
			ps.setInt( 1, id );
			
			ps.executeUpdate();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes every link of planId and reinserts the given list under it. Match order comes only
	 * from each link's pos, not from list order. An empty list leaves the plan with no links.
	 */
	public void updatePlanLinks(int planId, List<ServiceLink> serviceLinkList) {
		try {
			String query = new StringBuilder( "DELETE FROM ipn_service_" ).append(mid).append( " WHERE plan_id=?" ).toString();
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, planId );
			ps.executeUpdate();
			ps.close();
			
			for( ServiceLink link : serviceLinkList ) {
				// Every row of the plan was just deleted, so each link is inserted anew.
				link.setID( 0 );
				link.setPlanId( planId );
				updateServiceLink(link);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hands TableCopier the table name, the row condition plan_id=fromId, and toId as the value
	 * for plan_id.
	 */
	public void copyLinks(int fromId, int toId) {
		String tableName = new StringBuilder( "ipn_service_" ).append( mid ).toString();
		
		TableCopier copier = new TableCopier( con );
		Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
		valuesPairs.put( "plan_id", new ColumnValue( true, toId ) );
		try {
			copier.copyRecord(tableName, new StringBuilder("plan_id=").append(fromId).toString(), valuesPairs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
