/*
 * Extends TaskStatus with the details of a timeout: the workflow name, id and instance id, a
 * trigger name, hard and soft timeout times as longs, and an action code that starts at -1. These
 * values are set through setters after construction. clone and encodeJSON both carry all seven of
 * these fields, so copies and JSON output match the object.
 */
package com.dallara.wf.task.status;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;

public class TimeoutTaskStatus extends TaskStatus
{


    public TimeoutTaskStatus(int status)
    {
        super(status);
    }


    public TimeoutTaskStatus(int status, long delayUntilInSecs)
    {
        super(status);
    }


    public String getWorkflowName()
    {
        return workflowName;
    }


    public void setWorkflowName(String workflowName)
    {
        this.workflowName = workflowName;
    }


    public long getHardTimeoutTime()
    {
        return hardTimeoutTime;
    }


    public void setHardTimoutTime(long hardTimoutTime)
    {
        this.hardTimeoutTime = hardTimoutTime;
    }


    public long getSoftTimeoutTime()
    {
        return softTimeoutTime;
    }


    public void setSoftTimeoutTime(long softTimeoutTime)
    {
        this.softTimeoutTime = softTimeoutTime;
    }


    public int getAction()
    {
        return action;
    }


    public void setAction(int action)
    {
        this.action = action;
    }


    public String getWorkflowId()
    {
        return workflowId;
    }


    public void setWorkflowId(String workflowId)
    {
        this.workflowId = workflowId;
    }


    public String getTriggerName()
    {
        return triggerName;
    }


    public void setTriggerName(String triggerName)
    {
        this.triggerName = triggerName;
    }


    public String getWorkflowInstanceId()
    {
        return workflowInstanceId;
    }


    public void setWorkflowInstanceId(String workflowInstanceId)
    {
        this.workflowInstanceId = workflowInstanceId;
    }


    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The seven timeout fields are assigned again after super.clone so the copy holds the same
        // values; the strings are shared as references.
        TimeoutTaskStatus s = (TimeoutTaskStatus) super.clone();
        s.hardTimeoutTime = hardTimeoutTime;
        s.softTimeoutTime = softTimeoutTime;
        s.action = this.action;
        s.workflowName = this.workflowName;
        s.workflowId = this.workflowId;
        s.triggerName = this.triggerName;
        s.workflowInstanceId = this.workflowInstanceId;
        return s;
    }


    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder jb) throws NoJSONMappingException
    {
        // Opens one object, lets the base class write its fields into it, then appends the seven
        // timeout fields and closes it; the base call must come after startObject so that its
        // fields land inside this object.
        jb.startObject();
        super.encodeJSON(jb);
        jb.append("hardTimeoutTime", this.hardTimeoutTime);
        jb.append("softTimeoutTime", this.softTimeoutTime);
        jb.append("action", this.action);
        jb.append("workflowName", this.workflowName);
        jb.append("workflowId", this.workflowId);
        jb.append("triggerName", this.triggerName);
        jb.append("workflowInstanceId", this.workflowInstanceId);
        jb.endObject();
        return jb;
    }


    // ---------------------------------------------------------- Private Data


    private static final long serialVersionUID = -744934334123892677L;

    private String workflowId;
    private String workflowName;
    private String workflowInstanceId;
    private String triggerName;
    private long hardTimeoutTime;
    private long softTimeoutTime;
    /**
     * Stays -1 until setAction is called.
     */
    private int action = -1;
}
