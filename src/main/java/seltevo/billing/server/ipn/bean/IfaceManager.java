/*
 * Stores and reads interface records (id, number, title, zone_id, source_id) in the ipn_iface_
 * table suffixed with the module id given to the constructor. Readers map rows through
 * getIfaceFromRS and fall back to empty collections or null when nothing matches or a query fails.
 * updateIface inserts or updates depending on whether the id is positive, keeping the number
 * unique within its source.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.common.BaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class IfaceManager
{
	private Connection con;
	private String tableName;
	
	public IfaceManager(Connection con, int mid)
	{
		this.con = con;
		tableName = new StringBuilder("ipn_iface_").append(mid).toString();
	}
	
	/**
	 * Groups all interfaces by source id; the ORDER BY keeps each source's list sorted by title,
	 * and on error the map built so far is returned.
	 */
	public Map<Integer, List<Iface>> getSourceIfacesMap()
	{
		Map<Integer, List<Iface>> result = new HashMap<Integer, List<Iface>>();
		try
		{
			String query = new StringBuilder("SELECT * FROM ")
					.append(tableName).append(" ORDER BY source_id, title").toString();
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				int sourceId = rs.getInt("source_id");
				List<Iface> list = result.get(sourceId);
				if (list==null)
				{
					list = new ArrayList<Iface>();
					result.put(sourceId, list);
				}
				
				list.add(getIfaceFromRS(rs));
			}
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Gives an empty list when the source has no interfaces or the query fails.
	 */
	public List<Iface> getSourceIfaceList(int sourceId)
	{
		List<Iface> result = new ArrayList<Iface>();
		try
		{
			String query = new StringBuilder("SELECT * FROM ")
					.append(tableName).append(" WHERE source_id=? ORDER BY title").toString();
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, sourceId);
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				result.add(getIfaceFromRS(rs));
			}
			rs.close();
			ps.close();
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	public void updateIface(Iface iFace) throws BaseException
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;
			
			// Rejects a number already used by another interface of the same source; the id!= term
			// lets an update keep its own number.
			ResultSet rs = con.createStatement().executeQuery(
					new StringBuilder("SELECT id FROM ").append(tableName)
					.append(" WHERE source_id=")
					.append(iFace.getSourceId())
					.append(" AND number=").append(iFace.getNumber())
					.append(" AND id!=").append(iFace.getId())
					.toString());
			if (rs.next())
			{
				// Thrown outside the SQLException catch, so it reaches the caller unchanged.
				throw new BaseException("Такой номер в этом источнике уже существует");
			}
			
			// A non-positive id means a new record, and only the insert sets source_id, so an
			// update never moves an interface to another source. Parameter 4 is the source id on
			// insert and the record id on update, while parameters 1-3 are shared.
			if (iFace.getId()<=0)
			{
				query = new StringBuilder("INSERT INTO ")
						.append(tableName).append(" (number, title, zone_id, source_id) VALUES (?, ?, ?, ?)").toString();
				ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
				ps.setInt(4, iFace.getSourceId());
			}
			else
			{
				query = new StringBuilder("UPDATE ")
						.append(tableName).append(" SET number=?, title=?, zone_id=? WHERE id=?").toString();
				ps = con.prepareStatement(query);
				ps.setInt(4, iFace.getId());
			}
			
			ps.setInt(1, iFace.getNumber());
			ps.setString(2, iFace.getTitle());
			ps.setInt(3, iFace.getZoneId());

			ps.executeUpdate();
			
			if (iFace.getId()<=0)
			{
				// The generated key is written back into the passed object.
				iFace.setId(ServerUtils.lastInsertId(ps));
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new BaseException("Ошибка сохранения интерфейса: " + e.getMessage());
		}
	}
	
	/**
	 * Returns null when no row has the id or the query fails.
	 */
	public Iface getIface(int id)
	{
		Iface result = null;
		try
		{
			String query = new StringBuilder("SELECT * FROM ")
					.append(tableName).append(" WHERE id=").append(id).toString();
			PreparedStatement ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				result = getIfaceFromRS(rs);
			}
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Looks up by the source and number pair that updateIface keeps unique; returns null when
	 * absent or on error.
	 */
	public Iface getIface(int sourceId, int number)
	{
		Iface result = null;
		try
		{
			String query = new StringBuilder("SELECT * FROM ")
				.append(tableName).append(" WHERE source_id=? AND number=?").toString();
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, sourceId);
			ps.setInt(2, number);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				result = getIfaceFromRS(rs);
			}
			ps.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Failures are printed, not reported, and deleting a missing id changes nothing.
	 */
	public void deleteIface(int id)
	{
		try
		{
			String query = new StringBuilder("DELETE FROM ")
					.append(tableName).append(" WHERE id=?").toString();
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, id);
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the current row, so the caller must already have advanced the cursor.
	 */
	private Iface getIfaceFromRS(ResultSet rs) throws SQLException
	{
		Iface result = new Iface();
		result.setId(rs.getInt("id"));
		result.setNumber(rs.getInt("number"));
		result.setSourceId(rs.getInt("source_id"));
		result.setTitle(rs.getString("title"));
		result.setZoneId(rs.getInt("zone_id"));
		return result;
	}
}
