/*
 * Runs the gate test task over module 1, with two gates on local line devices and a third gate
 * whose parent is missing, then checks what each device received and contract 8's status. Contract
 * 8's rule is pushed to the second device by a status change before the task runs, so the task's
 * own commands on that device are counted from the fourth one on.
 */
package seltevo.billing.server.ipn;

import static org.junit.Assert.assertEquals;

import seltevo.billing.devices.LineDevice;
import seltevo.billing.server.ipn.bean.IPNContractStatusManager;

import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;

public class IPNTestGatesTest
    extends GateTestBase
{
    /** Both gates are synced, beside one whose parent is missing; contract 8 owes more than its limit, is locked and closed on its gate. */
    @Test
    public void syncsAllGatesAndLocksDebtors() throws Exception
    {
        try( Statement st = con.createStatement() )
        {
            for( String table : Arrays.asList( "contract WHERE id", "contract_module WHERE cid", "contract_payment WHERE cid",
                                               "contract_account WHERE cid" ) )
            {
                // Each entry ends in its id column, so one statement per table removes contracts 7
                // and 8 through the same IN list.
                st.executeUpdate( "DELETE FROM " + table + " IN (7, 8)" );
            }
            st.executeUpdate( "INSERT INTO contract (id, title, closesumma) VALUES (7, 'c7', 0), (8, 'c8', 0)" );
            st.executeUpdate( "INSERT INTO contract_module (cid, mid) VALUES (7, 1), (8, 1)" );
            // Contract 8 alone gets a charge of 50 while its close sum is 0.
            st.executeUpdate( "INSERT INTO contract_account (yy, mm, cid, sid, summa) VALUES (2000, 1, 8, 1, 50)" );
        }
        LineDevice manad = new LineDevice( "manad" );
        // listen(0) takes a free port, which getPort then hands to the gate.
        manad.listen( 0 );
        LineDevice mikrotik = new LineDevice( "mikrotik" );
        mikrotik.listen( 0 );
        rule( 7, gate( gateType( "ManadGateWorker", "", "", "" ), manad.getPort(), "", 0 ), "allow 7", 0 );
        int type = gateType( "MikrotikTelnetGateWorker", "", TerminalGateWorkerTest.MIKROTIK, "" );
        rule( 8, gate( type, mikrotik.getPort(), "login=admin", 0 ), "167772168", ruleType( type, "" ) );
        status( 8, 0 );
        // Waiting for the first three commands keeps the status push apart from what the task
        // sends later.
        TerminalGateWorkerTest.await( mikrotik, 3 );
        // a parent missing from the gate list ends the walk up the parents
        gate( gateType( "EmptyGateWorker", "", "", "" ), 1, "", 99 );

        IPNTestGates task = new IPNTestGates();
        // The task config is text with one key per line: the module id and the thread count.
        task.initTask( Setup.getSetup(), 0, "mid=1\nthread.count=2" );
        task.startTask();

        // The first device must get a test command and then the add for contract 7's rule.
        assertEquals( Arrays.asList( "test", "add\t7\tallow 7" ), manad.getCommands() );
        assertEquals( Arrays.asList( "ip firewall address-list print without-paging", "/ip firewall address-list remove [find comment=!!8!!]", "quit" ),
                      from( TerminalGateWorkerTest.await( mikrotik, 6 ), 3 ) );
        // After the task, contract 8's status must read 2.
        assertEquals( 2, new IPNContractStatusManager( con, MID, new ModuleSetup( con, MID ) ).getContractStatus( 8 ) );
        manad.close();
        mikrotik.close();
    }
}
