/*
 * Checks IPNContractStatusManager on contract 50, which has a rule on one gate whose type uses the
 * EmptyGateWorker manager. Status changes return the previous status, keep one status row per
 * contract and write log rows. A log search from yesterday then finds both changes, and the row
 * for each change carries the comment and user expected for that change.
 */
package seltevo.billing.server.ipn.bean;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import seltevo.billing.server.ipn.DBTestBase;
import seltevo.billing.server.model.SearchResult;

public class IPNContractStatusManagerTest extends DBTestBase
{
    @Before
    public void setUp() throws Exception
    {
        clean("ipn_gate_type_1", "ipn_gate_1", "ipn_user_gate_1", "ipn_contract_status_1", "ipn_contract_status_log_1");
    }

    @Test
    public void contractStatusWithLog() throws Exception
    {
        GateType type = new GateType();
        type.setTitle("Пустой");
        type.setConfig("gate_manager.class=seltevo.billing.server.ipn.EmptyGateWorker");
        new GateTypeManager(con, 1).updateType(type);
        Gate gate = new Gate();
        gate.setHost("127.0.0.1");
        gate.setPort(23);
        gate.setComment("узел");
        gate.setTypeId(type.getId());
        new GateManager(con, 1).updateGate("new", gate);
        UserGateRule rule = new UserGateRule();
        rule.setContractID(50);
        rule.setGateID(gate.getId());
        // Without this contract rule on the gate there would be no gate to update and no gate log
        // row.
        new UserGateRuleManager(con, 1).updateUserGateRule("new", rule);

        IPNContractStatusManager csm = new IPNContractStatusManager(con, 1, new ModuleSetup(con, 1));
        // A contract with no status row reads as status 0.
        assertEquals(0, csm.getContractStatus(50));
        // with the gates updated: one log row per contract rule
        assertEquals(0, csm.changeStatus(50, 2, 1, true));
        assertEquals(2, csm.getContractStatus(50));
        // With the last argument false the gates are not updated, and the log row is commented as
        // changed by the server.
        assertEquals(2, csm.changeStatus(50, 1, 0, false));
        assertEquals(1, csm.getContractStatus(50));
        // Two changes leave one status row, updated in place.
        ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM ipn_contract_status_1");
        rs.next();
        assertEquals(1, rs.getInt(1));

        SearchResult<IPNContractStatusLogRecord> result = new SearchResult<IPNContractStatusLogRecord>();
        Calendar from = new GregorianCalendar();
        from.add(Calendar.DAY_OF_MONTH, -1);
        // The search period starts a day back, so both rows written now are inside it.
        result.getPeriod().setFromDate(from.getTime());
        csm.searchIPNContractStatusLogRecordList(result, 50, true);
        assertEquals(2, result.getList().size());
        for (IPNContractStatusLogRecord record : result.getList())
        {
            if (record.getStatusId() == 2)
            {
                assertEquals("Шлюз: 127.0.0.1 : 23 [ узел ]", record.getComment());
                assertEquals(1, record.getUserId());
            }
            else
                assertEquals("Изменено сервером", record.getComment());
        }
    }
}
