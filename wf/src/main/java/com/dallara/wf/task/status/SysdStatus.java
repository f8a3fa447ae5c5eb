/*
 * Bundles a workflow, its task data, a string of active actions and a map from strings to
 * RootCauses into one value with final fields. It supports Java serialization and is written to
 * JSON as one object with four fields. equals and hashCode compare the same four fields, so equal
 * instances hash alike and can serve as map keys.
 */
package com.dallara.wf.task.status;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.task.TaskData;
import com.dallara.wf.Workflow;
import com.dallara.wf.rootcause.RootCauses;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;

public class SysdStatus implements Serializable, JSONSupport
{

    public SysdStatus(
        Workflow workflow,
        TaskData taskData,
        String activeActions,
        HashMap<String, RootCauses> verbStatus
        )
    {
        this.workflow = workflow;
        this.taskData = taskData;
        this.activeActions = activeActions;
        this.verbStatus = verbStatus;
    }


    public Workflow getWorkflow()
    {
        return workflow;
    }


    public TaskData getTaskData()
    {
        return taskData;
    }


    public String getActiveActions()
    {
        return activeActions;
    }


    public HashMap<String, RootCauses> getVerbStatus()
    {
        return verbStatus;
    }


    @Override
    public int hashCode()
    {
        // Starts at 5 and folds in each field as 59 * hash + fieldHash, with a null field counting
        // as 0; with all four fields null the result is 5*59*59*59*59 = 60586805.
        int hash = 5;
        hash = 59 * hash + Objects.hashCode(this.workflow);
        hash = 59 * hash + Objects.hashCode(this.taskData);
        hash = 59 * hash + Objects.hashCode(this.activeActions);
        hash = 59 * hash + Objects.hashCode(this.verbStatus);
        return hash;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class comparison means a subclass instance is never equal to a SysdStatus, even
        // with the same field values.
        if (getClass() != obj.getClass()) return false;
        final SysdStatus other = (SysdStatus) obj;
        if (!Objects.equals(this.activeActions, other.activeActions))
            return false;
        if (!Objects.equals(this.workflow, other.workflow)) return false;
        if (!Objects.equals(this.taskData, other.taskData)) return false;
        if (!Objects.equals(this.verbStatus, other.verbStatus)) return false;
        return true;
    }


    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        // Writes one object with the keys workflow, taskData, activeActions and verbStatus in that
        // order, and returns the same builder so the caller can keep chaining.
        b.startObject()
            .append("workflow", workflow)
            .append("taskData", taskData)
            .append("activeActions", activeActions)
            .append("verbStatus", verbStatus)
            .endObject();
        return b;
    }


    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        return jb;
    }


    // -------------------------------------------------------------- Variables

    private static final long serialVersionUID = -7784569669404812942L;

    private final Workflow workflow;
    private final TaskData taskData;
    private final String activeActions;
    private final HashMap<String, RootCauses> verbStatus;
}
