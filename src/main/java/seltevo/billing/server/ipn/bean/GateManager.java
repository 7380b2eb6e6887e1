/*
 * Manages the gates of one module stored in ipn_gate_<mid>. It covers filtered lookup, a
 * parent/child tree, moving, deleting, inserting and updating gates, and the gates linked to a
 * contract through ipn_user_gate_<mid>. The reads in getGatesList, addParents and getContractGates
 * alias the gate table as gate and left-join the address tables through addAddressJoin, so
 * loadFromResultSet fills a Gate and its GateAddress from one row. getGatesList is the central
 * query behind getGateByID, getGateByTypeID and getGateTree, and deleteGate and moveGates call
 * getGateByID. Exceptions are printed and swallowed.
 */
package seltevo.billing.server.ipn.bean;

import seltevo.billing.server.CommonManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.modules.ipn.server.bean.GateFilter;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class GateManager
        extends CommonManager
{

    public GateManager(Connection con, int mid)
    {
        super(con, mid);
    }

    /**
     * Children of the removed gate are first moved to its parent, then the gate row and its
     * contract links (fwid equal to the id) are deleted.
     */
    public void deleteGate(int gateID)
    {
        String query = null;
        try
        {
            Gate gate = getGateByID(gateID);

            if (gate != null)
            {
                PreparedStatement ps = con.prepareStatement("UPDATE ipn_gate_" + mid + " SET parent_id=? WHERE parent_id=?");
                // A negative parent id falls back to 0. For example, deleting gate 5 whose parent
                // is 2 moves 5's children under 2.
                ps.setInt(1, gate.getParentId() >= 0 ? gate.getParentId() : 0);
                ps.setInt(2, gate.getId());
                ps.executeUpdate();
            }

            Statement st = con.createStatement();

            query = new StringBuilder("DELETE FROM ipn_gate_").append(mid).append(" WHERE id=").append(gateID).toString();
            st.executeUpdate(query);

            query = new StringBuilder("DELETE FROM ipn_user_gate_").append(mid).append(" WHERE fwid=").append(gateID).toString();
            st.executeUpdate(query);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The SQL text and the parameter binding are built in two separate passes. Each filter test
     * must read the same in both passes or the placeholders shift. Gate id and type count from 0,
     * the other numeric filters only above 0, and text filters match as a substring through LIKE
     * with % on both sides.
     */
    public List<Gate> getGatesList(GateFilter filter)
    {
        List<Gate> result = new ArrayList<Gate>();
        StringBuffer query = new StringBuffer();
        PreparedStatement ps = null;
        try
        {
            query.append("SELECT * FROM ipn_gate_").append(mid).append(" AS gate");
            addAddressJoin(query);
            // The always-true 1=1 lets every optional condition begin with AND.
            query.append(" WHERE 1=1 ");
            if (filter.getGateId() >= 0)
                query.append(" AND gate.id = ?");
            if (!Utils.isEmptyString(filter.getHost()))
                query.append(" AND gate.host like ? ");
            if (filter.getType() >= 0)
                query.append(" AND gate.type = ?");
            if (!Utils.isEmptyString(filter.getComment()))
                query.append(" AND gate.comment like ? ");
            if (filter.getCityId() > 0)
                query.append(" AND street.cityId = ?");
            if (filter.getStreetId() > 0)
                query.append(" AND street.id = ?");
            if (filter.getAreaId() > 0)
                query.append(" AND house.areaId = ?");
            if (filter.getQuarterId() > 0)
                query.append(" AND house.quarterId = ?");
            if (filter.getHouse() > 0)
                query.append(" AND house.house = ?");
            if (!Utils.isEmptyString(filter.getFrac()))
                query.append(" AND house.frac like ? ");
            if (filter.getPod() > 0)
                query.append(" AND address.pod = ?");
            if (filter.getFloor() > 0)
                query.append(" AND address.floor = ?");
            // A contract id limits the result to gates linked to that contract in
            // ipn_user_gate_<mid>.
            if (filter.getCid() > 0)
                query.append(" AND gate.id IN (SELECT fwid FROM ipn_user_gate_").append(mid).append(" WHERE cid=?)");

            query.append(" ORDER BY parent_id, host, port");

            ps = con.prepareStatement(query.toString());

            // idx follows the placeholders in order. For example, with only host "gw" and type 2
            // set, "%gw%" is bound at 1 and 2 at 2.
            int idx = 1;
            if (filter.getGateId() >= 0)
                ps.setInt(idx++, filter.getGateId());
            if (!Utils.isEmptyString(filter.getHost()))
                ps.setString(idx++, new StringBuilder("%").append(filter.getHost()).append("%").toString());
            if (filter.getType() >= 0)
                ps.setInt(idx++, filter.getType());
            if (!Utils.isEmptyString(filter.getComment()))
                ps.setString(idx++, new StringBuilder("%").append(filter.getComment()).append("%").toString());
            if (filter.getCityId() > 0)
            {
                ps.setInt(idx++, filter.getCityId());
            }
            if (filter.getStreetId() > 0)
                ps.setInt(idx++, filter.getStreetId());
            if (filter.getAreaId() > 0)
                ps.setInt(idx++, filter.getAreaId());
            if (filter.getQuarterId() > 0)
            {
                ps.setInt(idx++, filter.getQuarterId());
            }
            if (filter.getHouse() > 0)
                ps.setInt(idx++, filter.getHouse());
            if (!Utils.isEmptyString(filter.getFrac()))
                ps.setString(idx++, new StringBuilder("%").append(filter.getFrac()).append("%").toString());
            if (filter.getPod() > 0)
                ps.setInt(idx++, filter.getPod());
            if (filter.getFloor() > 0)
                ps.setInt(idx++, filter.getFloor());
            if (filter.getCid() > 0)
                ps.setInt(idx++, filter.getCid());
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                Gate gate = new Gate();
                loadFromResultSet(rs, gate);
                result.add(gate);
            }
            // Ancestors that did not match are appended after the matched gates, so the ORDER BY
            // holds only for the first part of the list.
            if (filter.isLoadParents())
            {
                addParents(result, result);
            }
            ps.close();
            return result;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    public List<Gate> getGatesList()
    {
        return getGatesList(new GateFilter());
    }

    /**
     * Loads ancestors level by level. It collects the positive parent ids of level, loads those
     * not already in result, appends them to result and recurses on the newly loaded ones. For
     * example, match 7 (parent 3), 3 (parent 1), 1 (parent 0) runs [7] → loads 3, [3] → loads 1,
     * [1] → loads nothing, and the empty level ends it. Excluding every id already in result stops
     * a parent cycle from looping.
     */
    private void addParents(List<Gate> result, List<Gate> level)
    {
        StringBuffer query = new StringBuffer();
        PreparedStatement ps = null;

        if(level.size() == 0)
            return;

        StringBuffer parentList = new StringBuffer();
        for (int i = 0; i < level.size(); i++)
        {
            Gate gate = level.get(i);
            if(gate.getParentId() > 0)
            {
                parentList.append(gate.getParentId());
                parentList.append(",");
            }
        }
        parentList.append("-10"); //добавим заведомо не существующие id что бы не сыпались ошибки при пустом списке

        StringBuffer childList = new StringBuffer();
        for (int i = 0; i < result.size(); i++)
        {
            Gate gate = result.get(i);
            childList.append(gate.getId());
            childList.append(",");
        }
        childList.append("-10"); //добавим заведомо не существующие id что бы не сыпались ошибки при пустом списке

        try
        {
            query.append("SELECT * FROM ipn_gate_").append(mid).append(" AS gate");
            addAddressJoin(query);
            query.append(" WHERE 1=1 ");
            query.append(" AND  gate.id IN (").append(parentList).append(")");
            query.append(" AND  gate.id not IN (").append(childList).append(")");

            ps = con.prepareStatement(query.toString());

            ResultSet rs = ps.executeQuery();
            level = new ArrayList<Gate>();
            while (rs.next())
            {
                Gate gate = new Gate();
                loadFromResultSet(rs, gate);
                result.add(gate);
                level.add(gate);
            }
            addParents(result, level);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Left joins keep gates without an address row, whose address columns then read as SQL NULL.
     * The aliases address, house and street are the ones the filter conditions in getGatesList
     * refer to.
     */
    public void addAddressJoin(StringBuffer query)
    {
        query.append(" LEFT JOIN ipn_gate_address_").append(mid).append(" AS address ON gate.id=address.gid ");
        query.append(" LEFT JOIN address_house as house ON house.id=address.hid ");
        query.append(" LEFT JOIN address_street as street ON street.id=house.streetId ");
    }

    /**
     * Builds a tree under a synthetic root with id 0. Gates with parent 0, or with a parent not in
     * the filtered list, hang directly under the root. For example, gate 4 whose parent 9 was not
     * loaded goes under the root.
     */
    public Gate getGateTree(GateFilter filter)
    {
        List<Gate> gateList = getGatesList(filter);
        Gate root = new Gate();
        root.setId(0);

        Map<Integer, Gate> gateMap = new HashMap<Integer, Gate>();
        gateMap.put(root.getId(), root);
        root.setChildren(new ArrayList<Gate>());
        for (Gate g : gateList)
        {
            gateMap.put(g.getId(), g);
            g.setChildren(new ArrayList<Gate>());
        }
        for (Gate g : gateList)
        {
            Gate parent = gateMap.get(g.getParentId());
            if (parent != null)
                parent.getChildren().add(g);
            else
                root.getChildren().add(g);
        }
        return root;
    }

    public static void loadFromResultSet(ResultSet rs, Gate gate)
            throws SQLException
    {
        loadFromResultSet(rs, gate, true);
    }

    /**
     * Labels are qualified with gate.*. Pass loadAddress false for result sets without the address
     * join. With the join, a gate without an address still gets a GateAddress, filled from NULL
     * columns.
     */
    public static void loadFromResultSet(ResultSet rs, Gate gate, boolean loadAddress)
            throws SQLException
    {
        gate.setId(rs.getInt("gate.id"));
        gate.setTypeId(rs.getInt("gate.type"));
        gate.setHost(rs.getString("gate.host"));
        gate.setPort(rs.getInt("gate.port"));
        gate.setComment(rs.getString("gate.comment"));
        gate.setConfig(rs.getString("gate.config"));
        gate.setKeyword(rs.getString("gate.keyword"));
        gate.setParentId(rs.getInt("gate.parent_id"));
        if (loadAddress)
        {
            GateAddress address = new GateAddress();
            GateAddressManager.loadFromResultSet(rs, address);
            gate.setAddress(address);
        }
    }

    public Gate getGateByID(int gateID)
    {
        Gate result = null;
        GateFilter filter = new GateFilter();
        filter.setGateId(gateID);
        List<Gate> gates = getGatesList(filter);
        if (gates.size() > 0)
            result = gates.get(0);
        return result;
    }

    /**
     * Re-parents the listed gates under gate id. The target and all its ancestors are skipped so
     * that no cycle can form. For example, with 1 → 2 → 3, moveGates("1,4", 3) skips 1 and moves 4
     * under 3. An unknown target means the top level, 0.
     */
    public void moveGates(String ids, int id)
    {
        List<Integer> idList = Utils.stringToIntegerList(ids);
        try
        {
            Set<Integer> parentIds = new HashSet<Integer>();
            Gate gate = getGateByID(id);
            if (gate != null)
                while (gate != null)
                {
                    parentIds.add(gate.getId());
                    gate = getGateByID(gate.getParentId());
                }
            else
            {
                id = 0;
            }
            // The id!=? guard also keeps a gate from becoming its own parent.
            PreparedStatement ps = con.prepareStatement("UPDATE ipn_gate_" + mid + " SET parent_id=? WHERE id!=? AND id=?");
            ps.setInt(1, id);
            ps.setInt(2, id);
            for (Integer i : idList)
            {
                if (!parentIds.contains(i))
                {
                    ps.setInt(3, i.intValue());
                    ps.executeUpdate();
                }
            }
            ps.close();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * "new" inserts a gate with its parent_id and stores the generated key from lastInsertId on
     * the same connection. Any other value updates by that id and leaves parent_id untouched. A
     * null keyword or comment is stored as an empty string.
     */
    public void updateGate(String gateID, Gate gate)
    {
        String query = null;
        PreparedStatement ps = null;
        try
        {
            if ("new".equals(gateID))
            {
                query = new StringBuilder("INSERT INTO ipn_gate_").append(mid).append(" ( host, port, keyword, comment, type, config, parent_id ) ")
                        .append("VALUES ( ?, ?, ?, ?, ?, ?, ? )").toString();

                ps = con.prepareStatement(query);

                ps.setString(1, gate.getHost());
                ps.setInt(2, gate.getPort());
                ps.setString(3, gate.getKeyword() == null ? "" : gate.getKeyword());
                ps.setString(4, gate.getComment() == null ? "" : gate.getComment());
                ps.setInt(5, gate.getTypeId());
                ps.setString(6, gate.getConfig());
                ps.setInt(7, gate.getParentId());
                ps.executeUpdate();
                gate.setId(ServerUtils.lastInsertId(con));
            }
            else
            {
                query = new StringBuilder("UPDATE ipn_gate_").append(mid).append(" SET host=?, port=?, keyword=?, comment=?, type=?, config=? ")
                        .append("WHERE id=?").toString();

                ps = con.prepareStatement(query);

                ps.setString(1, gate.getHost());
                ps.setInt(2, gate.getPort());
                ps.setString(3, gate.getKeyword() == null ? "" : gate.getKeyword());
                ps.setString(4, gate.getComment() == null ? "" : gate.getComment());
                ps.setInt(5, gate.getTypeId());
                ps.setString(6, gate.getConfig());
                ps.setString(7, gateID);
                ps.executeUpdate();
                gate.setId(Integer.valueOf(gateID));
            }

            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Runs two queries. The list of fwid values is seeded with -1 so the IN list is never empty;
     * for example, links to 5 and 8 give "-1,5,8".
     */
    public List<Gate> getContractGates(int cid)
    {
        List<Gate> result = new ArrayList<Gate>();
        PreparedStatement ps = null;
        try
        {
            StringBuffer query = new StringBuffer();

            query.append("SELECT fwid FROM ipn_user_gate_").append(mid).append(" WHERE cid=?");
            ps = con.prepareStatement(query.toString());
            ps.setInt(1, cid);
            ResultSet rs = ps.executeQuery();
            StringBuffer fwids = new StringBuffer("-1");
            while (rs.next())
            {
                fwids.append(",");
                fwids.append(rs.getInt(1));
            }
            ps.close();
            query = new StringBuffer();
            query.append("SELECT * FROM ipn_gate_").append(mid).append(" as gate ");
            addAddressJoin(query);
            query.append(" WHERE gate.id IN ( ").append(fwids.toString()).append(" ) ORDER BY host, port ");

            ps = con.prepareStatement(query.toString());
            rs = ps.executeQuery();
            while (rs.next())
            {
                Gate gate = new Gate();
                result.add(gate);
                loadFromResultSet(rs, gate);
            }
            ps.close();
            return result;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Type filtering applies from 0 upward, so a negative typeID adds no type condition.
     */
    public List<Gate> getGateByTypeID(int typeID)
    {
        GateFilter filter = new GateFilter();
        filter.setType(typeID);
        return getGatesList(filter);
    }
}
