/*
 * Records one failure cause in a workflow run: its task status, a user description, and the task
 * or edge it belongs to. The fields set by a constructor are final, while the output text, the
 * causedBy link and the sub-entities can be filled in later through setters and addSubEntity.
 * Setting causedBy to a RootCauses value chains this cause to others, and encodeJSON writes that
 * link out together with every other field.
 */
package com.dallara.wf.rootcause;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONSupport;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.TaskStatus;
import com.dallara.wf.Workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One cause tied to either a task or an edge. Each constructor sets one ref and leaves the other
 * null. causedBy may link to further causes.
 */
public class RootCause implements JSONSupport, Serializable
{
    private static final long serialVersionUID = 431097516413805921L;
    private final TaskStatus taskStatus;
    private final String userDescription;
    private final Workflow.TaskRef taskRef;
    private final Workflow.EdgeRef edgeRef;
    /**
     * Stays null until setOutput is called, and encodeJSON then passes that null to the builder.
     */
    private String output;
    /**
     * Created empty with each instance, so getSubEntities never returns null; addSubEntity only
     * appends, so duplicates are kept.
     */
    private final ArrayList<Entity> subEntities = new ArrayList<Entity>();
    /**
     * Null until setCausedBy is called, and each later call replaces the earlier link instead of
     * merging with it.
     */
    private RootCauses causedBy;

    public RootCause(TaskStatus ts, Workflow.TaskRef tr, String userDescription)
    {
        super();
        this.taskStatus = ts;
        this.taskRef = tr;
        this.edgeRef = null;
        this.userDescription = userDescription;
    }
    
    public RootCause(TaskStatus ts, Workflow.EdgeRef er, String userDescription)
    {
        super();
        this.taskStatus = ts;
        this.taskRef = null;
        this.edgeRef = er;
        this.userDescription = userDescription;
    }

    public void addSubEntity (Entity e) {
        subEntities.add(e);
    }
    
    public void setOutput (String output) {
        this.output = output;
    }
    
    public String getOutput()
    {
        return output;
    }
    
    /**
     * Returns the live list, so changes made by the caller change this cause.
     */
    public List<Entity> getSubEntities() {
        return subEntities;
    }

    public TaskStatus getTaskStatus()
    {
        return taskStatus;
    }
    
    public Workflow.TaskRef getTaskRef()
    {
        return taskRef;
    }
    
    public Workflow.EdgeRef getEdgeRef()
    {
        return edgeRef;
    }
    
    public void setCausedBy(RootCauses sc)
    {
        causedBy = sc;
    }

    public String getUserDescription()
    {
        return userDescription;
    }

    public RootCauses getCausedBy()
    {
        return causedBy;
    }

    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b) throws NoJSONMappingException
    {
        // Keys are appended in this order, and whichever of taskRef or edgeRef the constructor
        // left unset is appended as null.
        return b.startObject()
            .append("taskStatus", taskStatus)
            .append("taskRef", taskRef)
            .append("edgeRef", edgeRef)
            .append("output", output)
            .append("subEntities", subEntities)
            .append("causedBy", causedBy)
            .append("userDescription", userDescription)
            .endObject();
    }

    /**
     * RootCause can be written as JSON but not read, so decoding always throws.
     */
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb) throws JSONException
    {
        throw new JSONException ("Makes no sense to read RootCause");
    }


}
