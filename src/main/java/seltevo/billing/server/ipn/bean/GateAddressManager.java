/*
 * Reads and writes the one address row kept per gate in the module table ipn_gate_address_<mid>,
 * using the module id and connection held by CommonManager. It also resolves an address's house
 * into titled area, city, street, quarter and postal index from the shared address_* tables. Rows
 * become GateAddress objects through the static loadFromResultSet, which GateManager also calls on
 * its joined queries. Errors are printed and swallowed, so callers see null, an empty struct or an
 * unchanged table.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.server.CommonManager;
import seltevo.billing.server.admin.bean.AddressStruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.common.Utils;

public class GateAddressManager
        extends CommonManager
{

    public GateAddressManager(Connection con, int mid)
    {
        super(con, mid);
    }

    /**
     * Returns null when no row has this gid or when the query fails. Only the first matching row
     * is read.
     */
    public GateAddress getAddreeesByGateID(int gateID)
    {
        GateAddress result = null;
        StringBuffer query = new StringBuffer();
        PreparedStatement ps = null;
        try
        {
            query.append("SELECT * FROM ipn_gate_address_");
            query.append(mid);
            // The alias is required because loadFromResultSet reads labels qualified as address.*.
            query.append(" AS address WHERE gid=?");
            ps = con.prepareStatement(query.toString());
            ps.setInt(1, gateID);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                result = new GateAddress();
                result.setGateId(gateID);
                loadFromResultSet(rs, result);
            }
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Reads column labels qualified by the alias address. Any result set passed in must therefore
     * come from a query that aliases the table that way, as getAddreeesByGateID does and as
     * GateManager.addAddressJoin does.
     */
    public static void loadFromResultSet(ResultSet rs, GateAddress gateAddress)
            throws SQLException
    {
        gateAddress.setId(rs.getInt("address.id"));
        gateAddress.setHouseId(rs.getInt("address.hid"));
        gateAddress.setFrac(rs.getString("address.frac"));
        gateAddress.setPod(rs.getInt("address.pod"));
        gateAddress.setFloor(rs.getInt("address.floor"));
        gateAddress.setAddress(rs.getString("address.address"));
    }

    public void updateAddress(int gateID, GateAddress address)
    {
        String query = null;
        PreparedStatement ps = null;
        try
        {
            // A negative house id means removal: the gate's address row is deleted and nothing is
            // written.
            if (address.getHouseId() < 0)
            {
                query = new StringBuilder("DELETE FROM ipn_gate_address_").append(mid).append("  WHERE gid=?").toString();
                ps = con.prepareStatement(query);
                ps.setInt(1, gateID);
                ps.executeUpdate();
                return;
            }
            query = new StringBuilder("UPDATE ipn_gate_address_").append(mid)
                    .append(" SET hid=?,  frac=?, pod=?, floor=?, address=?  WHERE gid=?")
                    .toString();
            ps = con.prepareStatement(query);
            setParamsToPS(gateID, address, ps);
            // Works as an upsert. If the UPDATE touched no row, the same values are inserted with
            // the INSERT ... SET form. Both statements keep one parameter order so that
            // setParamsToPS can bind either.
            if (ps.executeUpdate() == 0)
            {
                ps.close();
                query = new StringBuilder("INSERT INTO ipn_gate_address_").append(mid)
                        .append(" SET hid=?, frac=?, pod=?, floor=?, address=?, gid=?")
                        .toString();
                ps = con.prepareStatement(query);
                setParamsToPS(gateID, address, ps);
                ps.executeUpdate();
            }
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Binds hid, frac, pod, floor, address and then gid as parameters 1 to 6. This order matches
     * both the UPDATE and the INSERT in updateAddress.
     */
    private void setParamsToPS(int gateID, GateAddress address, PreparedStatement ps)
            throws SQLException
    {
        ps.setInt(1, address.getHouseId());
        ps.setString(2, address.getFrac());
        ps.setInt(3, address.getPod());
        ps.setInt(4, address.getFloor());
        ps.setString(5, address.getAddress());
        ps.setInt(6, gateID);
    }

    public AddressStruct getAddressStruct(GateAddress address)
    {
        AddressStruct as = new AddressStruct();
        try
        {
            // The house id is appended as an int literal. The frac placeholder is added only for a
            // non-empty frac, so parameter 1 exists only in that case and the two checks below
            // must stay alike.
            String query = new StringBuilder("SELECT aarea.title as area, acity.title as city, ")
                    .append(" ahouse.frac as frac, ahouse.house as house, ahouse.box_index as idx, ")
                    .append(" aquarter.title as quarter, ").append(" astreet.title as street ")
                    .append(" FROM address_house as ahouse ")
                    .append(" LEFT JOIN address_area as aarea ON ahouse.areaid = aarea.id")
                    .append(" LEFT JOIN address_street as astreet ON ahouse.streetid = astreet.id")
                    .append(" LEFT JOIN address_city as acity ON astreet.cityid = acity.id")
                    .append(" LEFT JOIN address_quarter as aquarter ON ahouse.quarterid = aquarter.id")
                    .append(" WHERE ahouse.id = ").append(address.getHouseId()).toString();
            if (!Utils.isEmptyString(address.getFrac()))
                query = new StringBuilder(String.valueOf(query)).append(" AND ahouse.frac = ?").toString();
            PreparedStatement ps = con.prepareStatement(query);
            if (!Utils.isEmptyString(address.getFrac()))
                ps.setString(1, address.getFrac());
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                as.setArea(rs.getString("area"));
                as.setCity(rs.getString("city"));
                // A negative floor or pod leaves the field unset. Floor -1 gives no floor, while
                // floor 0 gives "0".
                if (address.getFloor() >= 0)
                    as.setFloor(String.valueOf(address.getFloor()));
                as.setFrac(rs.getString("frac"));
                as.setHouse(rs.getString("house"));
                as.setIndex(rs.getString("idx"));
                if (address.getPod() >= 0)
                    as.setPod(String.valueOf(address.getPod()));
                as.setQuarter(rs.getString("quarter"));
                as.setStreet(rs.getString("street"));
            }
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // The struct stays empty when the house is not found or the query fails.
        return as;
    }
}
