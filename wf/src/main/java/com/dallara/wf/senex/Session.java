package com.dallara.wf.senex;

import com.senex.tableObj.DatabaseConnector;
import com.senex.tableObj.DbTransaction;
import com.dallara.situate.wf.WorkflowException;

import java.io.PrintStream;
import java.util.Date;

/**
 * Holds one entity's processing window, task log and database transaction. Each session opens its
 * own DbTransaction from the connector.
 */
public class Session {
    /**
     * the connector to use for this session
     */
    private final DatabaseConnector connector;
    /**
     * the task log to print to
     */
    private final PrintStream taskLog;
    /**
     * the transaction to use for this session
     */
    private final DbTransaction transaction;
    /**
     * The before last process time for this session
     */
    private Date beforeLastProcessTime;
    /**
     * the last process time for this session
     */
    private final Date lastProcessTime;
    /**
     * the current process time for this session
     */
    private final Date curProcessTime;

    /**
     * The ID of the entity to process
     */
    protected int entityID;

    /**
     * Constructor
     *
     * @param connector       the connector to use
     * @param curProcessTime  the current process time
     * @param lastProcessTime the last process time
     * @param taskLog         the task log to print to
     * @param entityID        the ID of the entity we are processing.
     */
    public Session(DatabaseConnector connector, PrintStream taskLog, Date lastProcessTime,
                   Date curProcessTime, int entityID) throws WorkflowException {
        // The Date arguments are stored as passed, so later changes the caller makes to those
        // objects are seen here.
        this.connector = connector;
        this.taskLog = taskLog;
        this.transaction = new DbTransaction(connector);
        this.curProcessTime = curProcessTime;
        this.lastProcessTime = lastProcessTime;
        this.entityID = entityID;
    }

    public Date getBeforeLastProcessTime() {
        return beforeLastProcessTime;
    }

    /**
     * The only mutable time; it stays null until this setter is called.
     */
    public void setBeforeLastProcessTime(Date beforeLastProcessTime) {
        this.beforeLastProcessTime = beforeLastProcessTime;
    }

    public int getEntityID() {
        return entityID;
    }

    public PrintStream taskLog() {
        return taskLog;
    }

    /**
     * close, rollback and commit all act on the single transaction created in the constructor.
     */
    public void close() {
        transaction.close();
    }

    public Date getLastProcessTime() {
        return lastProcessTime;
    }

    public Date getCurProcessTime() {
        return curProcessTime;
    }

    public DbTransaction getTransaction() {
        return transaction;
    }

    public void rollback() {
        transaction.rollback();
    }

    public void commit() throws WorkflowException {
        transaction.commit();
    }


}
