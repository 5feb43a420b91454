/*
 * Tests DBUtils against a live PostgreSQL database set up by database.properties beside the
 * classes. The cases cover connect and close, row counts, reconnection after a failure or an old
 * connection, query rows, and ending a backend idle in a transaction. All tests share the static
 * connection, so several call Close or Init first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DBUtilsTest
{
    @Test
    public void initConnectsWithDatabasePropertiesAndCloseCloses() throws Exception
    {
        DBUtils.Close();
        assertTrue(DBUtils.Init());
        Connection first = DBUtils.conn;
        ConfigFile config = new ConfigFile(Utils.GetJarPath() + File.separator + "database.properties");
        List<Hashtable<String, Object>> rows = DBUtils.ExeSQLQuery("select current_user as who");
        // current_user matching the configured UserName shows Init logged in with the file's
        // credentials.
        assertEquals(config.getConfigItem("UserName"), rows.get(0).get("who"));
        assertTrue(config.getConfigItem("Url").endsWith("/" + first.getCatalog()));

        DBUtils.Close();
        assertNull(DBUtils.conn);
        assertTrue(first.isClosed());
        // A query after Close still works, so ExeSQLQuery opens a new connection when conn is
        // null.
        assertEquals(1, DBUtils.ExeSQLQuery("select 1 as one").size());
        assertNotSame(first, DBUtils.conn);
    }

    @Test
    public void exeSQLNoQueryCountsRowsAndReconnectsAfterFailure()
    {
        assertEquals(0, DBUtils.ExeSQLNoQuery("create temp table t_noquery (v int)"));
        assertEquals(3, DBUtils.ExeSQLNoQuery("insert into t_noquery values (1), (2), (3)"));
        Connection before = DBUtils.conn;
        assertEquals(-1, DBUtils.ExeSQLNoQuery("insert into no_such_table values (1)"));
        // The new session no longer holds the temp table, so it can be created again.
        assertEquals(0, DBUtils.ExeSQLNoQuery("create temp table t_noquery (v int)"));
        assertNotSame(before, DBUtils.conn);
    }

    @Test
    public void oldConnectionIsReplacedBeforeTheStatement()
    {
        DBUtils.ExeSQLNoQuery("select 1");
        Connection before = DBUtils.conn;
        // Backdating lastdbtime, kept in epoch seconds, by 601 seconds makes the next statement
        // run on a new connection.
        DBUtils.lastdbtime = System.currentTimeMillis() / 1000 - 601;
        assertEquals(0, DBUtils.ExeSQLNoQuery("create temp table t_age (v int)"));
        assertNotSame(before, DBUtils.conn);
    }

    @Test
    public void exeSQLQueryLeavesOutRowsWithNullColumns()
    {
        List<Hashtable<String, Object>> rows = DBUtils.ExeSQLQuery(
                "select * from (values (1, 'a'), (2, null), (3, 'c')) as v(id, label) order by id");
        // The row whose label is null is left out, so only ids 1 and 3 return.
        assertEquals(2, rows.size());
        assertEquals(1, rows.get(0).get("id"));
        assertEquals("a", rows.get(0).get("label"));
        assertEquals(3, rows.get(1).get("id"));
    }

    @Test
    public void idleInTransactionBackendIsEnded() throws Exception
    {
        DBUtils.Close();
        DBUtils.Init();
        assertFalse(DBUtils.isExistIdleInTransaction());

        Connection idle = DBUtils.conn;
        // Without autocommit, the query leaves this backend idle in a transaction; the check finds
        // it and drops conn.
        idle.setAutoCommit(false);
        DBUtils.ExeSQLQuery("select 1 as one");
        assertTrue(DBUtils.isExistIdleInTransaction());
        assertNull(DBUtils.conn);

        assertEquals(1, DBUtils.ExeSQLQuery("select 1 as one").size());
        assertNotNull(DBUtils.conn);
        assertNotSame(idle, DBUtils.conn);
    }

    @Test
    public void checkWaitsForTheTransactionThatHoldsOpmutex() throws Exception
    {
        DBUtils.Init();
        Connection busy = DBUtils.conn;
        boolean[] found = {true};
        Thread check = new Thread(() -> found[0] = DBUtils.isExistIdleInTransaction());
        // While this block holds opmutex, the check thread stays blocked, which is why it is still
        // alive after one second.
        synchronized (DBUtils.opmutex)
        {
            // As GenSQLIndb does between its statements.
            busy.setAutoCommit(false);
            DBUtils.ExeSQLQuery("select 1 as one");
            check.start();
            check.join(1000);
            assertTrue(check.isAlive());
            // Committing before the lock is released means the check then finds nothing idle and
            // leaves the busy connection open.
            busy.commit();
            busy.setAutoCommit(true);
        }
        check.join();
        assertFalse(found[0]);
        assertFalse(busy.isClosed());
    }

    @Test
    public void processThatOutlivesTerminateIsKilledByItsOwnPid() throws Exception
    {
        // exec -a gives the sleep process the title of a backend idle in a transaction, and
        // pgdbpid is then set to its pid.
        Process stuck = new ProcessBuilder("bash", "-c", "exec -a 'postgres: idle in transaction' sleep 60").start();
        Thread.sleep(500);
        DBUtils.Init();
        DBUtils.pgdbpid = (int) stuck.pid();
        assertTrue(DBUtils.isExistIdleInTransaction());
        assertTrue(stuck.waitFor(10, TimeUnit.SECONDS));
        // Exit value 137 is 128 plus signal 9, so the process was killed rather than finishing its
        // 60-second sleep.
        assertEquals(128 + 9, stuck.exitValue());
    }
}
