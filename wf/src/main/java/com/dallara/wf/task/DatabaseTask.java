/*
 * Declares a workflow task that runs SQL create, read, update and delete statements on a
 * Connection the caller supplies, each with a query timeout. It also offers the result in two
 * forms, each with its own setter, and the operation codes and limits that implementations share.
 */
package com.dallara.wf.task;

import com.dallara.situate.AttributeArray;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.sel.CAnyMap;
import com.dallara.wf.WorkflowTask;

import java.sql.Connection;

/**
 * A workflow task that performs SQL operations on a database connection.
 */
public interface DatabaseTask extends WorkflowTask {

    public static final String ATTR_NAME_ROW_COUNT = "rowCount";

    /**
     * Operations 0 to 3 map to read, create, update and delete; -1 marks a statement that matches
     * none of them.
     */
    public static final int SQL_OPERATION_READ = 0;
    public static final int SQL_OPERATION_CREATE = 1;
    public static final int SQL_OPERATION_UPDATE = 2;
    public static final int SQL_OPERATION_DELETE = 3;
    public static final int SQL_OPERATION_UNKNOWN = -1;

    /**
     * Default time limit for the query statement (seconds) 
     */
    public static final int DEFAULT_QUERY_TIMEOUT = 60;

    /**
     * Maximum time limit for the query statement (seconds) 
     */
    public static final int MAX_QUERY_TIMEOUT = 300;

    /**
     * These are declared limits only; each implementation decides how it applies them.
     */
    public static final int MAX_FIELD_SIZE = 4096;

    public static final int MAX_ROWS = 20000;

    AttributeArray getLlegacyTaskResult();
    void setNeedLegacyResult(boolean legacyResult);

    CAnyMap getTaskResult();
    void setNeedResult(boolean needResult);

    /**
     * The queryTimeout value is measured against DEFAULT_QUERY_TIMEOUT and MAX_QUERY_TIMEOUT,
     * which are in seconds.
     */
    void createData(Connection con, String sql, int queryTimeout) throws DirectoryException;

    void readData(Connection con, String sql, int queryTimeout) throws DirectoryException;

    void updateData(Connection con, String sql, int queryTimeout) throws DirectoryException;

    void deleteData(Connection con, String sql, int queryTimeout) throws DirectoryException;
}
