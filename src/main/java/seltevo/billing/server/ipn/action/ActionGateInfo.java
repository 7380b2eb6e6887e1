/*
 * Outputs the gate tree of mid as nested row elements. Request parameters fill a GateFilter with
 * parent loading forced on. build then walks the root's children recursively, so each row contains
 * the rows of its child gates. Type information comes from one map of gate types loaded up front.
 * When cid is positive, the gates that cid has user rules on are marked with is_used.
 */
package seltevo.billing.server.ipn.action;

import seltevo.billing.common.BGException;
import seltevo.billing.server.ipn.DHCPGateWorker;
import seltevo.billing.server.ipn.PPPoEGateWorker;
import seltevo.billing.server.ipn.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.Gate;
import seltevo.billing.server.ipn.bean.GateManager;
import seltevo.billing.server.ipn.bean.GateType;
import seltevo.billing.server.ipn.bean.GateTypeManager;
import seltevo.billing.server.ipn.bean.UserGateRule;
import seltevo.billing.server.ipn.bean.UserGateRuleManager;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.ipn.server.bean.GateFilter;

public class ActionGateInfo extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        if (mid <= 0)
            throw new BGIllegalArgumentException();

        GateFilter filter = new GateFilter();
        filter.parseFromRequest(request);
        // Parent loading is set after parsing, so it is on whatever the request contains.
        filter.setLoadParents(true);

        Set<Integer> usedGates = getUsedGates();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        GateManager gm = new GateManager(con, mid);
        // The returned root is not itself written; only its children and their descendants become
        // rows.
        Gate root = gm.getGateTree(filter);

        Map<Integer, GateType> typeMap = new GateTypeManager(con, mid).getTypeMap();

        build(root.getChildren(), data, typeMap, usedGates);
    }

    /**
     * Returns null rather than an empty set when cid is not positive, so build skips the is_used
     * check entirely.
     */
    protected Set<Integer> getUsedGates() throws SQLException
    {
        Set<Integer> usedGates = null;
        if (cid > 0)
        {
            usedGates = new HashSet<Integer>();
            UserGateRuleManager ugrm = new UserGateRuleManager(con, mid);
            for (UserGateRule ugr : ugrm.getUserGateRules(cid))
                usedGates.add(new Integer(ugr.getGateID()));

            return usedGates;
        }

        return usedGates;
    }

    /**
     * Works depth-first: each row is created under its parent before its children are built into
     * it, so the XML nesting mirrors the gate tree. A null child list ends the recursion.
     */
    private void build(List<Gate> gateList, Element parent, Map<Integer, GateType> typeMap, Set<Integer> usedGates)
    {
        if (gateList == null)
            return;

        for (Gate gate : gateList)
        {
            Element row = createElement(parent, "row");

            row.setAttribute("id", String.valueOf(gate.getId()));
            row.setAttribute("host", gate.getHost());
            row.setAttribute("port", String.valueOf(gate.getPort()));
            row.setAttribute("address", gate.getAddress().getAddress());
            row.setAttribute("comment", gate.getComment());
            row.setAttribute("parent_id", String.valueOf(gate.getParentId()));

            // is_used is written only for used gates; a row without the attribute is not used by
            // cid.
            if (usedGates != null && usedGates.contains(new Integer(gate.getId())))
                row.setAttribute("is_used", "1");

            // There are three cases: a known type gets type, typeId and possibly typeName; type ID
            // 0 gets only typeId=0; any other unknown ID gets type ???.
            GateType type = typeMap.get(gate.getTypeId());
            if (type != null)
            {
                row.setAttribute("type", type.getTitle());
                row.setAttribute("typeId", String.valueOf(type.getId()));

           // если PPPoE или DHCP, добавляем название типа шлюза (RadiusPPPoE или DHCP)
                if (PPPoEGateWorker.class.getName().equals(type.getGateManager()))
                {
                    // The match compares the full worker class name with the type's getGateManager
                    // string, so a type with any other manager gets no typeName.
                    row.setAttribute("typeName", "RadiusPPPoE");
                }
                else if (DHCPGateWorker.class.getName().equals(type.getGateManager()))
                {
                    row.setAttribute("typeName", "DHCP");
                }

            }
            else if (gate.getTypeId() == 0)
            {
                row.setAttribute("typeId", "0");
            }
            else
            {
                row.setAttribute("type", "???");
            }

            build(gate.getChildren(), row, typeMap, usedGates);
        }
    }
}
