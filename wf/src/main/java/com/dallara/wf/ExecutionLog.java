/*
 * Declares the record store for workflow runs. Status updates are added per WorkflowInstance, runs
 * are marked complete or restarted, and TaskStatus values are looked up by execution id together
 * with a task name, group name or log id. It also keeps debug records, and cleanup and close end
 * its use.
 */
package com.dallara.wf;

import com.dallara.wf.var.log.DebugRecord;
import com.dallara.wf.var.log.RecordEntry;

public interface ExecutionLog {

    public void addUpdate(WorkflowInstance ji, TaskStatus ts);

    public void markComplete(WorkflowInstance workflowInstance);

    public void markRestarted(WorkflowInstance workflowInstance);

    public WorkflowLogRecord [] getUpdatesSince(int eid);

    public TaskStatus getTaskStatus(int execid, String gname);

    public TaskStatus getTaskStatus(int execid, String name, String gname, int logid);

    public TaskStatus getTaskStatus(int execid, String name, int logid);

    public TaskStatus getLastTaskStatus(int execid);

    public TaskStatus getWorkflowStatus(int execid);

    public boolean conainsTask(String name);

    public TaskStatus getLastTaskStatus(String name);

    public String[] getTaskNames();

    public void addDebugRecord(int[] execid, RecordEntry debugRecord);

    public DebugRecord [] getStartupDebugRecords();

    public DebugRecord getDebugRecord(String name, String variable);

    public void cleanup();

    public void close();
}
