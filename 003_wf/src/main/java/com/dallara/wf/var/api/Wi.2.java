package com.dallara.wf.var.api;

import com.dallara.situate.Acl;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.Principal;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.WorkflowInstance;
import com.dallara.wf.task.RemoteExecTaskStatus;
import com.dallara.wf.task.WorkflowExecTaskStatus;

import java.util.Date;

/**
 * Represents a workflow instance.
 */
public class Wi
{

    /**
     * Create a new <code>Wi</code>
     */
    public Wi(WorkflowInstance wi)
    {
        // The run number is captured once, so restarts after construction do not change which run
        // this wrapper reports on.
        this.wi = wi;
        restartNumber = wi.getRestartNumber();
    }

    /**
     * Creates a <code>Wi</code>, which returns information
     * from the specified run.
     */
    public Wi(WorkflowInstance wi, int restartNumber)
    {
        // The run number is used as given; getRun range-checks it before calling this.
        this.restartNumber = restartNumber;
        this.wi = wi;
    }

    /**
     * This method returns the name of the workflow instance.
     */
    public String getName(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        return wi.getName();

    }

    /**
     * This method returns the id of the workflow instance.
     */
    public String getId(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        return wi.getId();

    }

    /**
     * This method returns the start time of the workflow instance.
     */
    public Date getTimeStarted(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        return wi.getTimeStarted();

    }

    /**
     * This method returns the stop time of the workflow instance.
     */
    public Date getTimeStopped(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        return wi.getTimeStopped();

    }

    /**
     * The last task's status in this run.
     */
    public Status getLastTaskStatus(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        // Null when the log has no last task status for this run.
        TaskStatus t = wi.getLog().getLastTaskStatus(restartNumber);
        if (t != null)
        {
            return new Status(t);
        }
        else
        {
            return null;
        }

    }

    /**
     * Wraps a task status in the matching <code>Status</code> subclass.
     */
    public static Status factoryStatus(TaskStatus ts)
    {
        // A null status passes through as null; the subclass checks come before the fallback so
        // remote and sub-workflow tasks keep their own wrappers.
        if (ts == null) return null;
        if (ts instanceof RemoteExecTaskStatus)
        {
            return new RemoteExecStatus((RemoteExecTaskStatus)ts);
        }
        else if (ts instanceof WorkflowExecTaskStatus)
        {
            return new WorkflowExecStatus((WorkflowExecTaskStatus)ts);
        }
        return new Status(ts);
    }

    /**
     * This method returns the status associated with the last run
     * of an object in the workflow.
     */
    public Status getStatus(Principal p, String objectName)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        TaskStatus t = wi.getLog().getTaskStatus(restartNumber, objectName);
        return factoryStatus(t);
    }

    /**
     * Returns the status of a specific task in a step.
     * Since a step can be run many times, the instanceNumber is used
     * to indicate which instance of the task to retrieve.
     */
    public Status getTaskStatus(Principal p, String objectName,
                                int instance)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        // instance selects which execution of a repeated step in this run is returned.
        TaskStatus t = wi.getLog().getTaskStatus(restartNumber, objectName, instance);
        return factoryStatus(t);
    }

    /**
     * Returns the status of a specific tasks in a thread in a step.
     * Since a step can be run many times, the instanceNumber is used
     * to indicate which instance of the task to retrieve.
     */
    public Status getTaskStatus(Principal p, String objectName,
                                String thread,
                                int instance)
        throws PermissionDeniedException
    {

        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        TaskStatus t = wi.getLog().getTaskStatus(restartNumber, objectName,
                                                 thread, instance);
        return factoryStatus(t);
    }

    /**
     * This method returns the status of the instance's trigger
     * from run 1.
     */
    public Status getTriggerStatus(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        // Always reads run 1, whichever run this wrapper represents.
        TaskStatus t = wi.getLog().getTaskStatus(1, wi.getTriggerName());
        return factoryStatus(t);
    }

    /**
     * This method returns the last run status of the workflow
     */
    public Status getWorkflowStatus(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        TaskStatus t = wi.getLog().getWorkflowStatus(restartNumber);
        return factoryStatus(t);
    }

    /**
     * This method returns the Wi that represents the
     * specified run #.
     */
    public Wi getRun(Principal p, int run)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        // Valid runs are 1 to the instance's current restart number: with 3, runs 1 to 3 are
        // returned and 0 or 4 give null.
        if (run > 0 && run <= wi.getRestartNumber())
        {
            return new Wi(wi, run);
        }
        return null;
    }

    /**
     * If the current instance represents a restarted run,
     * return a <code>Wi</code> of the prior run.
     */
    public Wi getPriorRun(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        // Run 3 gives a wrapper for run 2; a run number of 0 gives null.
        if (restartNumber >= 1)
        {
            return new Wi(wi, restartNumber-1);
        }
        return null;
    }

    /**
     * How many times the workflow has been run.
     */
    public int getRuns(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        // Returns this wrapper's run number, not the instance's latest: a wrapper from getRun(2)
        // returns 2.
        return restartNumber;
    }

    public W getWorkflow(Principal p)
        throws PermissionDeniedException
    {
        Acl.hasPermission(p, (wi.getWorkflow().getAcl()), "Read", null, true);
        // The instance's manager is passed so W.getGroup can resolve the group.
        return new W(wi.getManager(), wi.getWorkflow());
    }

    public final static int objectID = 20001;

    private final WorkflowInstance wi;

    private final int restartNumber;

}
