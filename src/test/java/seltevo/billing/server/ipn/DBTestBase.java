package seltevo.billing.server.ipn;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * A test over the test database: the setup made the current one and a connection from its pool, opened before
 * each test and closed after it.
 */
public abstract class DBTestBase
{
    protected Setup setup;
    protected Connection con;

    @Before
    public void openDb() throws Exception
    {
        // A new Setup is made for every test and set as the current one, so code that reads
        // Setup.getSetup() works against this test database.
        setup = new Setup("ipn_test");
        Setup.setSetup(setup);
        con = setup.getDBConnectionFromPool();
    }

    @After
    public void closeDb() throws Exception
    {
        // Closed after every test; the next test takes a new connection from the pool.
        con.close();
    }

    /** Deletes all rows of each table. */
    protected void clean(String... tables) throws Exception
    {
        // Deletes rows but keeps the tables, in the order given. An empty argument list runs no
        // statement.
        try (Statement st = con.createStatement())
        {
            for (String table : tables)
                st.executeUpdate("DELETE FROM " + table);
        }
    }
}
