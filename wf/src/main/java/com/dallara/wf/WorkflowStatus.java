/*
 * Records the state of one workflow run as a TaskStatus: the run's id, name, workflow id, who
 * started it and the Workflow definition, plus optional data for restarting from a failure. The
 * first constructor starts a fresh run and the second one resumes a run with a restart path, task
 * name and behavior. encodeJSON writes the superclass's fields and this class's fields into a
 * single JSON object. clone copies the identity fields as references, so the copy shares the same
 * Workflow instance.
 */
package com.dallara.wf;

import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

public class WorkflowStatus extends TaskStatus
{

    static final long serialVersionUID = 4769242196350480665L;

    private String id;
    private String name;
    private String workflowId;
    private String startedBy;
    private Workflow workflow;


    // for retry from fails
private int[] restartPath; // for the run failures and restart from failures
private String restartTask;
private int behavior;


    //For JSON encode
    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        // The object is opened before the superclass writes its fields, so those fields and the
        // ones appended below all land in the same JSON object, which endObject then closes.
        b.startObject();
        super.encodeJSON(b);
                return b.append("id", id).
                append("name", name).
                append("workflowId", workflowId).
                append("startedBy", startedBy).
                append("workflow", workflow).
                append("restartPath", restartPath).
                append("restartTask", restartTask).
                append("behavior", behavior).
                endObject();

    }

    /** constructor without restartpath**/
    public WorkflowStatus(final int status,
                          final String id,
                          final String name,
                          final String workflowId,
                          final String startedBy,
                          final Workflow workflow)
    {
        super(status);
        this.id = id;
        this.name = name;
        this.workflowId = workflowId;
        this.startedBy = startedBy;
        this.workflow = workflow; 
        // A fresh run starts with the one-element execution model path {1} and a single empty
        // initiating split.
        setExecutionModelPath(new int[] { 1 });

        setInitiatingSplits(new String[] {""});
    }


    public WorkflowStatus(final int status,
                          final String id,
                          final String name,
                          final String workflowId,
                          final String startedBy,
                          final Workflow workflow,
                          final int restartNumber,
                          final int[] ep,
                          final String taskName,
final int behavior)
    {
        // In a resumed run the path starts at restartNumber instead of 1; for example,
        // restartNumber 3 gives the path {3}.
        super(status);
        this.id = id;
        this.name = name;
        this.workflowId = workflowId;
        this.startedBy = startedBy;
        this.workflow = workflow;
        setExecutionModelPath(new int[] { restartNumber });

        setInitiatingSplits(new String[] {""});
        // The array is stored as given and not copied, so later changes the caller makes to ep
        // also show up here.
        restartPath = ep;
        restartTask = taskName;
this.behavior = behavior;

    }

    /**
     * Returns the stored array itself, so changes a caller makes to it also change this status.
     */
    public int[] getRestartPath()
    {
        return restartPath;
    }

    public void setRestartPath(int[] restartPath)
    {
        this.restartPath = restartPath;
    }

    public String getRestartTask()
    {
        return restartTask;
    }

    public void setRestartTask(String restartTask)
    {
        this.restartTask = restartTask;
    }

    public int getBehavior()
    {
        return behavior;
    }

    public void setBehavior(int behavior)
    {
        this.behavior = behavior;
    }

@Override
public Object clone() throws CloneNotSupportedException
{
    WorkflowStatus w = (WorkflowStatus) super.clone();
    w.id = this.id;
    w.name = this.name;
    w.workflowId = this.workflowId;
    w.startedBy = this.startedBy;
    w.workflow = this.workflow;

    return w;
}

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getWorkflowId()
    {
        return workflowId;
    }

    public void setWorkflowId(String workflowId)
    {
        this.workflowId = workflowId;
    }

    public String getStartedBy()
    {
        return startedBy;
    }

    public void setStartedBy(String startedBy)
    {
        this.startedBy = startedBy;
    }

    public Workflow getWorkflow()
    {
        return workflow;
    }

    public void setWorkflow(Workflow workflow)
    {
        this.workflow = workflow;
    }

    /**
     * Always true here, marking this status as belonging to a whole workflow rather than a single
     * task.
     */
    @Override
    public boolean isWorkflowStatus()
    {
        return true;
    }

}
