/*
 * Holds one dated occurrence of a workflow schedule, adding a workflow id and a trigger name to
 * the date and name kept by ScheduleDateEntry. Two entries are equal when workflow id, trigger
 * name and the date's millisecond value all match, while the hash uses the workflow id alone.
 */
package com.dallara.wf.schedule.model;

import java.util.Date;

/**
 * A date of a workflow schedule
 * 
 */
public class WorkflowScheduleDateEntry extends ScheduleDateEntry
{
    public static final long serialVersionUID = 4156363376889460028L;

    private final String wfId;
    private final String triggerName;

    private static final String[] days = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    public WorkflowScheduleDateEntry(Date date, String name, String id, String triggerName)
    {
        super(date, name);
        wfId = id;
        this.triggerName = triggerName;
    }

    public String getWfId()
    {
        return wfId;
    }
    
    public String getTriggerName()
    {
    	return triggerName;
    }

    /**
     * The dates are compared by their millisecond values from getTime, so two different Date
     * objects for the same instant count as equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if(o instanceof WorkflowScheduleDateEntry)
        {
            if(this.wfId.equals(((WorkflowScheduleDateEntry)o).wfId)
                    && this.date.getTime() == (((WorkflowScheduleDateEntry)o).date.getTime())
                    && this.triggerName.equals(((WorkflowScheduleDateEntry)o).triggerName))
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Only wfId feeds the hash, which stays consistent with equals because equal entries always
     * share wfId; entries for one workflow at different times therefore share a hash.
     */
    @Override
    public int hashCode()
    {
        int hash = 5;
        hash = 89 * hash + (this.wfId != null ? this.wfId.hashCode() : 0);
        return hash;
    }

    /**
     * Gives only the inherited name, without date, id or trigger.
     */
    @Override
    public String toString()
    {
        return name;
    }    
}
