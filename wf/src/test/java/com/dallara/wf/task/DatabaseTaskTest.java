/*
 * Runs DatabaseTaskImpl against a new MariaDB database reached through a JDBC endpoint, using the
 * same per-test setup and teardown as the CSV loader test. sql builds each task's config: type 0
 * for statements and type 1 for a query whose rows go into a named workflow variable. One test
 * checks query results through an expression edge and then through a direct JDBC read. Another
 * uses the CanceledAfterUpdate subclass to cancel the task right after its insert and expects the
 * table to be left empty. A third expects failure both for SQL the server rejects and for a query
 * with an empty result variable name.
 */
package com.dallara.wf.task;

import com.dallara.situate.DirectoryException;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.DatabaseTaskConfig;
import com.dallara.wf.config.ExpressionEdgeConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.dallara.wf.task.WfEngine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Database: updates and a query against MariaDB (127.0.0.1:3306, user test) through a JDBC endpoint. */
@RunWith(WfServerRunner.class)
public class DatabaseTaskTest {

    /**
     * Name from WfEngine.createDatabase; it ends the JDBC URI and the endpoint id, and teardown
     * drops it.
     */
    private String db;
    private String endpointName;

    @Before
    public void createDatabase() throws Exception {
        db = WfEngine.createDatabase("t7_");
        String id = "db" + db;
        endpointName = "mariadb-" + db;
        endpoint(id, "name", endpointName, "type", "jdbc", "uri", MARIADB + db, "login", "test");
        // The password key uses the endpoint id ("db" + db), not endpointName, so it has to match
        // the id passed to endpoint above.
        password("E-" + id + "-password", "test");
    }

    @After
    public void dropDatabase() throws Exception {
        WfEngine.dropDatabase(db);
    }

    /**
     * var names the workflow variable that receives query rows; updates pass null.
     */
    DatabaseTaskConfig sql(int type, String query, String var) {
        DatabaseTaskConfig c = new DatabaseTaskConfig();
        c.setEndpoint(endpointName);
        c.setType(type);
        c.setQuery(query);
        c.setObjReference(var);
        return c;
    }

    @Test
    public void testUpdateAndQuery() throws Exception {
        Workflow w = workflow("db");
        task(w, "create", DatabaseTaskImpl.class, sql(0, "CREATE TABLE t (n INT, s VARCHAR(10))", null));
        task(w, "insert", DatabaseTaskImpl.class, sql(0, "INSERT INTO t VALUES (1, 'a'), (2, 'b')", null));
        DatabaseTaskConfig select = sql(1, "SELECT n, s FROM t ORDER BY n", "rows");
        // With this flag set, the edge below can read the result as rows.totalRows and
        // rows.objects[i] with column-named fields.
        select.setJavascriptObjects(true);
        task(w, "select", DatabaseTaskImpl.class, select);
        // rowsOk has no chain edge, so it runs only if the expression edge from select holds.
        task(w, "rowsOk", NoOpTask.class, null);
        chain(w, "create", "insert", "select");
        ExpressionEdgeConfig e = new ExpressionEdgeConfig();
        // objects is zero-based in ORDER BY n order: objects[0] is (1, 'a') and objects[1] is (2,
        // 'b').
        e.setExpression("rows.totalRows == 2 && rows.objects[1].s == 'b' && rows.objects[0].n == 1");
        exprEdge(w, "select", "rowsOk", e);
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.COMPLETE, status(wi, "insert"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "select"));
        assertEquals(TaskStatus.COMPLETE, status(wi, "rowsOk"));
        // A direct count confirms that the two inserted rows were stored, independent of the
        // expression edge.
        try (Connection c = DriverManager.getConnection(MARIADB + db, "test", "test"); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM t")) {
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
    }

    /** Cancels itself once its update has run, before the task looks at the flag. */
    public static class CanceledAfterUpdate extends DatabaseTaskImpl {
        @Override
        public void updateData(Connection conn, String sql, int queryTimeout) throws DirectoryException {
            // Calls super first so the INSERT really runs before cancel is set, which is what
            // makes the later empty table meaningful.
            super.updateData(conn, sql, queryTimeout);
            if (!sql.equals("rollback"))
                cancel();
        }
    }

    @Test
    public void testCanceledUpdateIsRolledBack() throws Exception {
        Workflow w = workflow("dbcancel");
        task(w, "create", DatabaseTaskImpl.class, sql(0, "CREATE TABLE t (n INT)", null));
        task(w, "insert", CanceledAfterUpdate.class, sql(0, "INSERT INTO t VALUES (1)", null));
        chain(w, "create", "insert");
        // The instance's status is not checked here; only the table contents below decide the
        // test.
        run(w);
        try (Connection c = DriverManager.getConnection(MARIADB + db, "test", "test"); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM t")) {
            assertTrue(rs.next());
            // Zero rows means the insert that ran before the cancel was undone.
            assertEquals(0, rs.getInt(1));
        }
    }

    /** SQL the server rejects fails the task; so does a query without a result variable. */
    @Test
    public void testBadSqlAndMissingVariable() throws Exception {
        Workflow w = workflow("dbbad");
        task(w, "bad", DatabaseTaskImpl.class, sql(0, "INSERT INTO no_such_table VALUES (1)", null));
        chain(w, "bad");
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.FAILED, status(wi, "bad"));

        w = workflow("dbnovar");
        // An empty result variable name on a query counts as a missing variable and fails the
        // task.
        task(w, "novar", DatabaseTaskImpl.class, sql(1, "SELECT 1", ""));
        chain(w, "novar");
        wi = run(w);
        assertEquals(TaskStatus.FAILED, status(wi, "novar"));
    }
}
