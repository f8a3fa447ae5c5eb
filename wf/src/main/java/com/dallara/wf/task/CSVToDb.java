/*
 * Loads the rows of a delimited text file into a database table through JDBC, as one task of a
 * workflow. set() supplies the execution model, task reference and status publisher, and it must
 * be called before run(). run() resolves the endpoint, URL, login, table and input file, fetches
 * the password and prepares a per-run log file. It then queues execute() on the thread pool.
 * execute() connects, builds a HyperCSV reader, creates the table if it is absent and inserts each
 * result row, then publishes a final CANCELED, FAILED or COMPLETE status. Fields written in run()
 * are read by execute() on the pool thread, while cancel() only flips a flag that the insert loop
 * polls.
 */
package com.dallara.wf.task;

import com.dallara.situate.AnnotatedString;
import com.dallara.situate.Any;
import com.dallara.situate.AnyArray;
import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.EndpointData;
import com.dallara.situate.EndpointException;
import com.dallara.situate.GuardedOperation;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.SituateFactory;
import com.dallara.situate.ThreadPool;
import com.dallara.situate.TypeException;
import com.dallara.situate.agent.ModuleClassLoader;
import com.dallara.situate.csv.hyper.CSVResultRow;
import com.dallara.situate.csv.hyper.CSVRow;
import com.dallara.situate.csv.hyper.HyperCSV;
import com.dallara.situate.db.DBType;
import com.dallara.situate.db.DatabaseDriver;
import com.dallara.situate.log.LogFactory;
import com.dallara.situate.wf.WorkflowException;
import com.dallara.wf.ExecutionModel;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.TaskStatusPublisher;
import com.dallara.wf.Workflow;
import com.dallara.wf.WorkflowTask;
import com.dallara.wf.config.CSVToDbConfig;
import com.dallara.wf.dbtools.DataConverter;
import com.dallara.wf.task.status.CSVToDbTaskStatus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.logging.Log;

/**
 * This class loads the rows of a CSV file into a database table.
 *
 */
public class CSVToDb implements WorkflowTask {

    private static final Log log = LogFactory.getLog(CSVToDb.class);
    private CSVToDbConfig config;
    private Workflow.TaskRef taskRef;
    private TaskStatusPublisher publisher;
    private ExecutionModel execModel;
    private CSVToDbTaskStatus status;
    /**
     * Volatile because cancel() is called from a different thread than the pool thread that polls
     * this flag in execute().
     */
    private volatile boolean canceled = false;
    /**
     * From endpoint through taskLog, these fields are filled by run() before execute() is queued,
     * and execute() reads them as they stand.
     */
    private String endpoint;
    private String dbUrl = null;
    private String user = null;
    private String table = null;
    private String password;
    private HyperCSV hyperCSV;
    private String inputFile;
    private String taskLog;

    /**
     * Has no members and serves only as a monitor object for tableCreateLock.
     */
    static class Lock {
    }

    /**
     * Static, so every CSVToDb instance loaded by this class shares it, and their CREATE TABLE
     * statements run one at a time.
     */
    static Lock tableCreateLock = new Lock();
    /**
     * execute() appends each config row's target column name here, in config order, while it
     * builds the SQL statements.
     */
    private ArrayList<String> cols = new ArrayList<String>();

    /* (non-Javadoc)
     * @see com.dallara.wf.WorkflowTask#notifyEvent(java.lang.String)
     */
    @Override
    public void notifyEvent(String eventName) {
        // not supported
    }

    /* (non-Javadoc)
     * @see com.dallara.wf.WorkflowTask#restart(com.dallara.wf.ExecutionModel, int)
     */
    @Override
    public boolean restart(ExecutionModel execModel, int status) {
        // not supported
        return false;
    }

    /* (non-Javadoc)
     * @see com.dallara.wf.WorkflowTask#run()
     */
    @Override
    public void run() {
        // Each run starts from a fresh RUNNING status, and every failure path below mutates this
        // same object before publishing it.
        status = new CSVToDbTaskStatus(TaskStatus.RUNNING);
        if (execModel.getWorkflowInstance().isDebugEnabled()) {
            log.info(getUniqueId() + ": CSVtoDb task is executing");
        }
        // Notify listeners that the task is running
        try {
            // Listeners get a clone of the status rather than the object this task keeps changing.
            // Clone failures are only logged.
            publisher.update((TaskStatus) status.clone());
        } catch (CloneNotSupportedException ex) {
            log.error("Unexpected failure in clone()", ex);
        }

        // Expand the endpoint name. This may contain name/value
        // pairs that need to be substituted for at runtime.
        try {
            // Expansion substitutes runtime name/value pairs into the configured endpoint name. On
            // DirectoryException the task publishes FAILED with description configExpand and the
            // key name, then returns, so execute() is never queued. The URL, user, table and
            // inputFile expansions below repeat this pattern.
            endpoint = execModel.expandString(taskRef.getTaskName(), "endpoint", config.getEndpoint(), true);
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("configExpand", new Attribute[]{new Attribute("endpoint")});
            status.setException(ex);
            // Notify listeners that the task failed
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }
            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable to expand endpoint", ex);
            }
            return;
        }
        // Get an endpoint for the database URI.
        EndpointData endpointData;
        try {
            // The expanded endpoint text goes through an AnnotatedString, and its getValue()
            // result is the key handed to lookupEndpoint.
            AnnotatedString as = new AnnotatedString();
            as.setString(endpoint);
            endpointData = execModel.lookupEndpoint(as.getValue());
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("endpoint", null);
            status.setException(ex);
            status.setException(ex);
            // Notify listeners that the task failed
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }
            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable to get endpoint from annotated string", ex);
            }
            return;
        }
        // All endpoint attributes are logged at info level as JSON with indent 2, whatever the
        // debug setting. A mapping failure just skips the log line.
        Attributes da = endpointData.getAttributes();
        try {
            log.info("Database URI = " + JSONUtils.convertToJSON(2, null, da));
        } catch (NoJSONMappingException ex) {
        }

        // Get the URI for the database. This should be a MySQL JDBC connection string
        Any at = da.getAttribute("uri");
        // The uri attribute must be present and carry type code 7. Otherwise the task fails with
        // endpointURL and no exception attached.
        if (at == null || at.getType() != 7) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("endpointURL", null);
            // Notify listeners that the task failed
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex) {
            }
            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable to get endpoint URI");
            }
            return;
        }
        try {
            // A TypeException here is ignored, which leaves dbUrl as it was before this call.
            dbUrl = at.getString();
        } catch (TypeException ex) {
        }
        try {
            // Unlike the endpoint expansion, which passes getTaskName(), this and the later
            // expansions pass taskRef.getName().
            dbUrl = execModel.expandString(taskRef.getName(), "URL",
                dbUrl, true);
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("configExpand", new Attribute[]{new Attribute("URL")});
            status.setException(ex);
            // Notify listeners that the task failed
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }
            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable to expand endpoint URI", ex);
            }
            return;
        }
        //Get login and password for that database
        at = da.getAttribute("login");
        // Login gets the same presence and type-code-7 check as uri, and fails with endpointLogin.
        if (at == null || at.getType() != 7) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("endpointLogin", null);
            // Notify listeners that the task failed
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex) {
            }
            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable get endpoint login");
            }
            return;
        }
        try {
            user = at.getString();
        } catch (TypeException ex) {
        }
        try {
            user = execModel.expandString(taskRef.getName(), "user", user, true);
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("configExpand", new Attribute[]{new Attribute("user")});
            status.setException(ex);
            // Notify listeners that the task failed
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }
            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable expand endpoint login", ex);
            }
            return;
        }

        try {
            // The table name comes from the task config, not from the endpoint. quoteTableName
            // later quotes it part by part.
            table = execModel.expandString(taskRef.getName(), "table", config.getTable(), true);
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("configExpand", new Attribute[]{new Attribute("table")});
            status.setException(ex);
            // Notify listeners that the task failed
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }
            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable expand endpoint table", ex);
            }
            return;
        }
        try {
            // The input file path also comes from config, and execute() hands it to HyperCSV.
            inputFile = execModel.expandString(taskRef.getName(), "inputFile", config.getFileName(), true);
        } catch (DirectoryException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("configExpand", new Attribute[]{new Attribute("inputFile")});
            status.setException(ex);
            // Notify listeners that the task failed
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex4) {
            }
            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable expand input file", ex);
            }
            return;
        }
        // Builds the key under which the endpoint's password is stored. It is derived from the
        // endpoint id.
        String epP = "E-" + endpointData.getId() + "-password";
        // The cast requires this class to have been loaded by a ModuleClassLoader; any other
        // loader throws ClassCastException here. A null password is not rejected at this point,
        // but getConnection fails on it later.
        ModuleClassLoader cl =
            (ModuleClassLoader) getClass().getClassLoader();
        password = cl.getPassword(epP);
        // Set up a log file for this task run
        Workflow wf = execModel.getWorkflowInstance().getWorkflow();
        // For example, workflow id 42 and task name load give <install
        // path>/logs/tasklogs/42.load.
        String taskLogDir = cl.getInstallPath() + "/logs/tasklogs/" +
            wf.getId() + "." + taskRef.getName();
        File f = new File(taskLogDir);
        // The mkdirs result is ignored, so a directory that already exists is fine.
        f.mkdirs();
        // A new GUID per run gives each execution its own log file inside the shared task
        // directory. The path is stored in the status so listeners can locate it.
        taskLog = taskLogDir + "/" + wf.getName() + "." +
            SituateFactory.getInstance().makeGUID();
        status.setTaskLog(taskLog);
        try {
            // Overwrites the directory's policy file with the workflow's days-to-keep value as
            // decimal text. An IOException is only logged, and the task carries on.
            FileWriter policyWriter = new FileWriter(taskLogDir + "/policy");
            String days = "" + wf.getDaysToKeep();
            policyWriter.write(days);
            policyWriter.close();
        } catch (IOException ex) {
            log.error("Unable to update task log roll policy", ex);
        }

        // execute() runs asynchronously, so run() returns right after queuing while the published
        // status is still RUNNING.
        ThreadPool.queueWork(
            new Runnable() {
                @Override
                public void
                    run() {
                    execute();
                }

            });
    }

    /**
     * Performs the actual load on a pool thread. Each failure publishes FAILED with a description
     * key, releases the reader and connection where they exist, and returns. The cancel flag is
     * read only at the insert loop, so a cancel that arrives earlier still lets the connection and
     * table creation go ahead.
     */
    public void execute() {
        

        config.getQueryTimeout();

        

        // Get a connection to the database

        Connection con = null;

        try {

            // Any DirectoryException from getConnection, including its missing-login and wrapped
            // SQL errors, ends the task with databaseConnect.
            con = getConnection(user, password, dbUrl);

        } catch (DirectoryException ex) {

            status.setStatus(TaskStatus.FAILED);

            status.setDescription("databaseConnect", null);

            status.setException(ex);

            // Notify listeners that the task failed

            try {

                publisher.update((CSVToDbTaskStatus) status.clone());

            } catch (CloneNotSupportedException ex2) {

            }

            if (execModel.getWorkflowInstance().isDebugEnabled()) {

                log.info(getUniqueId() + ": CSVtoDb: Unable to connect to the database", ex);

            }

            return;

        }

        // getConnection returns null without throwing when dbUrl is null or empty, so that case is
        // caught here, with no exception attached.
        if (con == null) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("databaseConnect", null);
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }
            return;
        }
        // Open the CSV reader. If the reader cannot be opened the task fails.
        DatabaseDriver dbDriver = DatabaseDriver.MYSQL;
        


        // Both HyperCSV constructors below receive this verbosity value. It stays effectively
        // final so the anonymous GuardedOperation can capture it.
        int verboseLevel = 2;

        // A null encoding, or exactly "UTF-8", takes the plain constructor in the else branch. Any
        // other value runs inside a GuardedOperation with the workflow directory and effective
        // user. The comparison is case-sensitive, so "utf-8" takes the guarded path.
        if (config.getCharEncoding() != null && !config.getCharEncoding().equals("UTF-8")) {

            try {

                GuardedOperation csvOperation = new GuardedOperation(

                    execModel.getWorkflowInstance().getDirectory(), execModel.getEffectiveUser()) {

                        @Override

                        public Object run() {
                            DirName cwd = null;
                            // A DirectoryException while building the DirName is swallowed, and
                            // HyperCSV then receives a null cwd.
                            try {
                                cwd =
                                DirName.createFromAssetAndPath("XonaServer", inputFile);
                            } catch (DirectoryException e) {}
                            hyperCSV = new HyperCSV(execModel.getWorkflowInstance().getDirectory(), cwd, inputFile, taskLog,
                            verboseLevel, config.getCharEncoding(), config.getQuote(), 
                                                           config.getField(),
                                                           config.getHeaderLines(), execModel.getWiVs());



                            return null;

                        }
                    };

                // Runs the anonymous run() above. Any Throwable, including one from the HyperCSV
                // constructor, fails the task with precopyFailed and closes the connection.
                csvOperation.execute();

            } catch (Throwable t) {

                status.setStatus(TaskStatus.FAILED);

                status.setDescription("precopyFailed", null);

                status.setException(t);
                closeConnection(con);

                // Notify listeners that the task failed

                try {

                    publisher.update((CSVToDbTaskStatus) status.clone());

                } catch (CloneNotSupportedException ex2) {

                }

                if (execModel.getWorkflowInstance().isDebugEnabled()) {

                    log.info(getUniqueId() + ": CSVtoDb: Unable to connect file transfer", t);

                }

                return;

            }

        } else {
            // On this path HyperCSV gets the effective user directly rather than the directory and
            // a DirName.
            hyperCSV = new HyperCSV(execModel.getEffectiveUser(), inputFile, taskLog,
            verboseLevel, config.getCharEncoding(), config.getQuote(), 
                                           config.getField(),
                                           config.getHeaderLines(), execModel.getWiVs());


        }

        
        

        // For example, a table name of sales.my`t becomes `sales`.`my``t`.
        String quotedTable = quoteTableName(table);
        String tableCreate = "CREATE TABLE IF NOT EXISTS " + quotedTable + " (";
        String tableInsert = "INSERT INTO " + quotedTable + " (";
        String tableInsertQ = "";

        try {
            //NOTE: the CSVRow numbers start at 1, the HSCVResultObject constructor uses
            //      start at zero to index into the data and errors arrays.
            int i = 1;
            for (CSVToDbConfig.Row r : config.getRows()) {
                // Positions i start at 1, and the same i order later serves as the JDBC parameter
                // index for that column. Rows are registered with addRow here, before
                // hyperCSV.start() is called further down.
                CSVRow row = new CSVRow(r.getFromRow(), i, r.getType(), r.getScript());
                cols.add(r.getToRow());
                hyperCSV.addRow(row);
                // Build the table create and insert statements.
                if (i > 1) {
                    tableCreate += ", ";
                    tableInsert += ", ";
                    tableInsertQ += ", ";
                }
                // Two rows mapped to a and b give CREATE TABLE IF NOT EXISTS `t` (`a` <type>, `b`
                // <type>, errors VARCHAR(1024)) ENGINE=InnoDB and INSERT INTO `t` (`a`, `b`,
                // errors) VALUES (?, ?, ?). Each <type> comes from DataConverter for the row's
                // type and size.
                tableCreate += quoteIdentifier(r.getToRow()) + " " + DataConverter.getColumnType(dbDriver, DBType.getByType(r.getType()), r.getSize());
                tableInsert += quoteIdentifier(r.getToRow());
                tableInsertQ += "?";
                ++i;
            }
            // Every table gets a trailing errors column that holds the row's conversion errors as
            // JSON.
            tableCreate += ", errors VARCHAR(1024)) ENGINE=InnoDB";
            tableInsert += ", errors) VALUES (" + tableInsertQ + ", ?)";
            
        } catch (SQLException | TypeException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("databaseTableCreate", new Attribute[]{new Attribute(table)});
            status.setException(ex);
            // Notify listeners that the task failed
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }
            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable map columns to create table for data", ex);
            }
            hyperCSV.close();
            closeConnection(con);
            return;
        }
        if (execModel.getWorkflowInstance().isDebugEnabled()) {
            log.info(getUniqueId() + ": Table create will be: " + tableCreate);
            log.info(getUniqueId() + ": Table insert will be: " + tableInsert);
        }
      
        // The lock serializes table creation across concurrent tasks of this class. On failure the
        // status is published without the SQLException attached.
        synchronized (tableCreateLock) {
            PreparedStatement ps = null;
            try {
                ps = con.prepareStatement(tableCreate);
                ps.execute();
                ps.close();
            } catch (SQLException ex) {
                try {
                    status.setStatus(TaskStatus.FAILED);
                    status.setDescription("databaseTableCreate", new Attribute[]{new Attribute(table)});
                    publisher.update((CSVToDbTaskStatus) status.clone());
                } catch (CloneNotSupportedException ex4) {
                }
                if (execModel.getWorkflowInstance().isDebugEnabled()) {
                    log.info(getUniqueId() + ": CSVtoDb: Unable to create table for data", ex);
                }
                hyperCSV.close();
                closeConnection(con);
                return;
            }

        }
        //Kick off the reader
        hyperCSV.start();
        // Start writing to the database
        PreparedStatement ps = null;
        try {
            // A single prepared insert is reused for every row, and its parameters are overwritten
            // on each pass.
            ps = con.prepareStatement(tableInsert);
        } catch (SQLException ex) {
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("databaseTableInsert", new Attribute[]{new Attribute(table)});
            status.setException(ex);
            // Notify listeners that the task failed
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex2) {
            }
            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: Unable map columns to create table for data", ex);
            }
            hyperCSV.close();
            closeConnection(con);
            return;
        }
        CSVResultRow result = null;
        // The loop ends on cancel or when getNext() returns null. The flag is checked before each
        // fetch, so a row already being inserted finishes first.
        while (canceled == false && (result = hyperCSV.getNext()) != null) {
            try {
                if (result != null) {
                    AnyArray data = result.getResults();
                    int i = 1;
                    if (data != null) {
                        for (CSVToDbConfig.Row r : config.getRows()) {
                            // The result array is zero-based, while JDBC parameters are one-based:
                            // the first config row reads data.get(0) and binds parameter 1 using
                            // that row's type.
                            Any dbData = data.get(i-1);
                            DataConverter.situateToDb(dbDriver, DBType.getByType(r.getType()), i, ps, dbData);
                            i++;
                            if (dbData != null) {
                                // Each value is closed once it is bound, and the whole array after
                                // the loop.
                                dbData.close();
                            }
                        }
                        data.close();
                    }
                    String err = null;
                    if (result.getErrors() != null && result.getErrors().length > 0) {
                        try {
                            // Row errors become compact JSON with indent 0. err stays null when
                            // there are none or when conversion fails, so the errors column is
                            // then set to NULL.
                            err = JSONUtils.convertToJSON(0, null, result.getErrors());
                        } catch (NoJSONMappingException ex) {
                            log.error(getUniqueId() + ": CSVtoDb: Unable to convert error array to JSON", ex);
                        }
                    }
                    // After the column loop, i is one past the last column. With three columns,
                    // err binds to parameter 4, which is the errors placeholder.
                    ps.setString(i, err);
                    // Each row is sent with its own execute() call, with no batching in this code.
                    ps.execute();
                    result.close();
                }
            } catch (SQLException | TypeException ex) {
                status.setStatus(TaskStatus.FAILED);
                status.setDescription("databaseTableInsert", new Attribute[]{new Attribute(table)});
                status.setException(ex);
                // Notify listeners that the task failed
                try {
                    publisher.update((CSVToDbTaskStatus) status.clone());
                } catch (CloneNotSupportedException ex2) {
                }
                if (execModel.getWorkflowInstance().isDebugEnabled()) {
                    log.info(getUniqueId() + ": CSVtoDb: Unable map columns to create table for data", ex);
                }
                hyperCSV.close();
                closeConnection(con);
                return;
            }
        }
        try {
            if (ps != null) {
                // A failure to close the statement is ignored, since the outcome is decided below.
                ps.close();
            }
        } catch(SQLException ex) {
        }
        // If we were canceled, call the cancel() method on the reader.
        if (canceled == true) {
            // On cancel the reader is told to cancel. Its errors and warnings are not copied into
            // the status.
            hyperCSV.cancel();
            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                log.info(getUniqueId() + ": CSVtoDb: task was canceled");
            }
            status.setStatus(TaskStatus.CANCELED);
            try {
                // Notify listeners that we have been canceled
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex) {
            }
            closeConnection(con);
            hyperCSV.close();
            return;
        }

        // Errors and warnings gathered by the reader are copied into the final status even when
        // every row was inserted.
        status.setErrors(hyperCSV.getErrors());
        status.setWarnings(hyperCSV.getWarnings());

        // Any reader error turns the run into FAILED with csvToDbCompleteWithErrors, and the first
        // error becomes the status's main error. Otherwise the task is COMPLETE.
        if (status.getErrors() != null && status.getErrors().length != 0) {
            if (execModel.getWorkflowInstance().isDebugEnabled()) {
                try {
                    log.info(getUniqueId() + ": CSVtoDb: Operation failed with errors: " + JSONUtils.convertToJSON(2, null, status.getErrors()));
                } catch (NoJSONMappingException ex) {
                }
            }
            status.setStatus(TaskStatus.FAILED);
            status.setDescription("csvToDbCompleteWithErrors", new Attribute[]{new Attribute(table)});
            status.setError(status.getErrors()[0]);
            try {
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex) {
            }
        } else {
            status.setStatus(TaskStatus.COMPLETE);
            try {
                // Notify listeners that we have completed.
                publisher.update((CSVToDbTaskStatus) status.clone());
            } catch (CloneNotSupportedException ex) {
            }

        }

        // perform database cleanup
        closeConnection(con);
        // The reader is closed after the connection on this success path.
        hyperCSV.close();
    }

    /* (non-Javadoc)
     * @see com.dallara.wf.WorkflowTask#cancel()
     */
    @Override
    public void cancel() {
        // Only sets the flag. The running execute() acts on it at its next loop check, and nothing
        // here interrupts a blocking call.
        canceled = true;
    }

    /**
     * Return the TaskRef that we represent.
     * @return The TaskRef
     */
    public Workflow.TaskRef getTaskRef() {
        // Returns the reference supplied to set(), or null before set() has been called.
        return taskRef;
    }

    /* (non-Javadoc)
     * @see com.dallara.wf.WorkflowTask#set(com.dallara.wf.ExecutionModel, com.dallara.wf.Workflow.TaskRef, com.dallara.wf.TaskStatusPublisher)
     */
    @Override
    public void set(ExecutionModel execModel, Workflow.TaskRef taskRef,
        TaskStatusPublisher publisher) {
        // Must run before run(), which reads all four fields. The cast throws ClassCastException
        // if the task config is not a CSVToDbConfig.
        this.taskRef = taskRef;
        this.publisher = publisher;
        this.execModel = execModel;
        this.config = (CSVToDbConfig) taskRef.getTaskConfig();
    }

    /**
     * Checks the credentials and opens a JDBC connection through DriverManager. A null user or
     * password throws EndpointException missingLoginPassword naming the parameter. A null or empty
     * URL returns null without error. An SQLException is logged and rethrown as WorkflowException
     * resourceConnection carrying its message.
     */
    protected Connection getConnection(String user, String passwd, String dbUrl) throws DirectoryException {
        Connection conn = null;
        Properties connectionProps = new Properties();
        if (user == null) {
            log.error(execModel.getUniqueName() + ": Unable to create connection to database, user is invalid.");
            throw new EndpointException("missingLoginPassword", new Attribute[]{new Attribute("user")});
        }
        if (passwd == null) {
            log.error(execModel.getUniqueName() + ": Unable to create connection to database, password is invalid.");
            throw new EndpointException("missingLoginPassword", new Attribute[]{new Attribute("passwd")});
        }
        // Credentials travel as the JDBC properties user and password, not inside the URL.
        connectionProps.put("user", user);
        connectionProps.put("password", passwd);
        try {
            if (dbUrl != null && dbUrl.length() > 0) {
                conn = DriverManager.getConnection(dbUrl, connectionProps);
            }
            if (log.isDebugEnabled()) {
                log.debug(execModel.getUniqueName() + ": DatabaseTask: Database connection established");
            }
        } catch (SQLException ex) {
            log.error(execModel.getUniqueName() + ": Unable to create connection to database", ex);
            throw new WorkflowException("resourceConnection", new Attribute[]{new Attribute("connect"),
                        new Attribute("database"), new Attribute(ex.getMessage())});
        }
        return conn;
    }

    /**
     * Produces ids of the form <execution unique name>/<task name>, which prefix this task's log
     * lines.
     */
    private String getUniqueId() {
        return execModel.getUniqueName() + "/" + taskRef.getName();
    }

    /**
     * Accepts null. A close failure is logged as a warning rather than thrown, so cleanup paths
     * never fail because of it.
     */
    private void closeConnection(Connection con) {
        try {
            if (con != null) {
                con.close();
            }
            if (log.isDebugEnabled()) {
                log.debug(execModel.getUniqueName() + ": Closed database connection database task");
            }
        } catch (SQLException ex) {
            log.warn(execModel.getUniqueName() + ": DatabaseTask: Unable to close database connection", ex);
        }
    }

    private static String quoteIdentifier(String name) {
        // Doubles any embedded backtick and wraps the result in backticks, so my`col becomes
        // `my``col`. String.valueOf turns a null name into the text null.
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * Quotes each dot-separated part on its own, so db.t becomes `db`.`t`. A null name goes
     * straight to quoteIdentifier.
     */
    private static String quoteTableName(String name) {
        if (name == null) {
            return quoteIdentifier(name);
        }
        StringBuilder sb = new StringBuilder();
        // The limit of -1 keeps empty parts, so a..b becomes `a`.``.`b`.
        for (String part : name.split("\\.", -1)) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(quoteIdentifier(part));
        }
        return sb.toString();
    }
}
