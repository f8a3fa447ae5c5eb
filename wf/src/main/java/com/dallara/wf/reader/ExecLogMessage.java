package com.dallara.wf.reader;

import com.dallara.wf.WorkflowLogRecord;

import java.io.Serializable;

/**
 * Answer to WorkflowMgr.getLogEntries2: the new log records (null when the log is finished), the
 * total number of records and the instance's queue state (-1 when unknown).
 */
public class ExecLogMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private WorkflowLogRecord[] records;
    private int state;
    private int totalRecords;

    public ExecLogMessage() {
    }

    public WorkflowLogRecord[] getRecords() {
        return records;
    }

    public void setRecords(WorkflowLogRecord[] records) {
        this.records = records;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(int totalRecords) {
        this.totalRecords = totalRecords;
    }
}
