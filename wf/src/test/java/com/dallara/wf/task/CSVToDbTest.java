/*
 * Runs a CSVToDb task in a one-task workflow against a new MariaDB database and checks either the
 * rows the task loaded or the failure it reported. Before each test, createDatabase makes a
 * database, registers it as a JDBC endpoint and stores that endpoint's password. After each test,
 * dropDatabase removes it, so no table outlives its test. The task's config has no setters, so
 * config and row fill its fields by reflection through set before the workflow is built and run.
 */
package com.dallara.wf.task;

import com.dallara.wf.TaskStatus;
import com.dallara.wf.WfServerRunner;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.config.CSVToDbConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import static com.dallara.wf.task.WfEngine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** CSVToDb loads a CSV file into a table it creates in MariaDB (127.0.0.1:3306, user test). */
@RunWith(WfServerRunner.class)
public class CSVToDbTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Name returned by WfEngine.createDatabase; it also ends the JDBC URI and the endpoint id, and
     * teardown drops it.
     */
    private String db;
    /**
     * The name the config points the task at; the endpoint's id is a different string, "csv" + db.
     */
    private String endpointName;

    @Before
    public void createDatabase() throws Exception {
        db = WfEngine.createDatabase("t7_");
        String id = "csv" + db;
        endpointName = "mariadb-" + db;
        endpoint(id, "name", endpointName, "type", "jdbc", "uri", MARIADB + db, "login", "test");
        // The password key is built from the endpoint id, not its name, so it has to use the same
        // id as the endpoint call above.
        password("E-" + id + "-password", "test");
    }

    @After
    public void dropDatabase() throws Exception {
        // Runs after failed tests too, so the table the task created is removed with its database.
        WfEngine.dropDatabase(db);
    }

    /** The config has no setters (it is read from the workflow document), so the test sets its fields. */
    static void set(Object o, String field, Object value) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, and a wrong name
        // throws NoSuchFieldException, which fails the test.
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * The int arguments are boxed on their way into set, and Field.set unwraps them again for
     * primitive fields; from is the CSV column, 1 and 2 for the header "id,name".
     */
    static CSVToDbConfig.Row row(int from, String to, int type, int size) throws Exception {
        CSVToDbConfig.Row r = new CSVToDbConfig.Row();
        set(r, "fromRow", from);
        set(r, "toRow", to);
        set(r, "type", type);
        set(r, "size", size);
        return r;
    }

    CSVToDbConfig config(File csv, String table) throws Exception {
        CSVToDbConfig c = new CSVToDbConfig();
        set(c, "endpoint", endpointName);
        set(c, "table", table);
        set(c, "fileName", csv.getAbsolutePath());
        set(c, "charEncoding", "UTF-8");
        set(c, "headerLines", 1);
        List<CSVToDbConfig.Row> rows = new ArrayList<>();
        rows.add(row(1, "id", 3, 0));      // INT32
        rows.add(row(2, "name", 7, 20));   // STRING
        set(c, "rows", rows);
        return c;
    }

    @Test
    public void testLoadIntoNewTable() throws Exception {
        File csv = tmp.newFile("people.csv");
        Files.write(csv.toPath(), "id,name\n1,Ada\n2,Grace\n3,Linus\n".getBytes("UTF-8"));
        Workflow w = workflow("csvtodb");
        task(w, "load", CSVToDb.class, config(csv, "people"));
        chain(w, "load");
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.COMPLETE, status(wi, "load"));
        // Reads back through a separate JDBC connection with the endpoint's credentials; ORDER BY
        // id fixes the order of the concatenated string.
        try (Connection c = DriverManager.getConnection(MARIADB + db, "test", "test"); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT id, name FROM people ORDER BY id")) {
            StringBuilder b = new StringBuilder();
            while (rs.next())
                b.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(' ');
            // Each row appends "id=name " to the string, so the trailing space belongs to the
            // expected value.
            assertEquals("1=Ada 2=Grace 3=Linus ", b.toString());
        }
    }

    /** A value that is not a number in an INT32 column fails the task with its conversion error. */
    @Test
    public void testBadValue() throws Exception {
        File csv = tmp.newFile("bad.csv");
        // The first data line is valid and the second has "two" in the INT32 column, so the
        // failure comes from converting that value.
        Files.write(csv.toPath(), "id,name\n1,Ada\ntwo,Grace\n".getBytes("UTF-8"));
        Workflow w = workflow("csvtodbbad");
        task(w, "load", CSVToDb.class, config(csv, "people"));
        chain(w, "load");
        WorkflowInstance wi = run(w);
        assertEquals(TaskStatus.FAILED, status(wi, "load"));
        // No edge handles the failure of load, so it also ends the whole instance as failed.
        assertTrue(wi.isFailed());
    }
}
