/*
 * Reads every address range of one module together with its linked source and interface, producing
 * the realtime AddressRange beans that SessionManager groups for lookup.
 */
package seltevo.billing.server.netflow.ipn.realtime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

class AddressRangeManager extends ru.seltevo.bgbilling.modules.ipn.common.bean.AddressRangeManager {

    public AddressRangeManager(Connection con, int mid) {
        super(con, mid);
    }

    public List<AddressRange> getFullAddressRangeList() {
        List<AddressRange> result = new ArrayList<AddressRange>();
        try {
            // Table names are formed by appending the module id mid, and the LEFT JOIN keeps
            // ranges that have no source row.
            String query = new StringBuilder(" SELECT * from ipn_user_range")
                    .append(mid)
                    .append(" as range")
                    .append(" LEFT JOIN ipn_user_source_")
                    .append(mid)
                    .append(" as source")
                    .append(" ON range.id = source.aid").toString();
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                AddressRange range = new AddressRange();
                loadFromResultSet(rs, range);
                // For a range without a source row, getInt returns 0 for SQL NULL, so its source
                // id and interface stay 0.
                range.setSourceId(rs.getInt("source_id"));
                range.setInterfaceId(rs.getInt("iface"));
                result.add(range);
            }
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so callers never receive a partial list.
            throw new RuntimeException(e);
        }
        return result;
    }
}
