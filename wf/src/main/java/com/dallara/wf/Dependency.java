package com.dallara.wf;

import java.io.Serializable;

/**
 * One answer to a DependencyQuery: the object (of type objType: 1 the workflow itself, 2 a part
 * of it) in workflow workflowName/workflowId that refers to the queried object.
 */
public class Dependency implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int objType;
    private final String workflowName;
    private final String workflowId;
    private final String objectName;
    /**
     * True when the workflow holding the reference is only submitted, not approved.
     */
    private boolean submitted;

    public Dependency(int objType, String workflowName, String workflowId, String objectName) {
        this.objType = objType;
        this.workflowName = workflowName;
        this.workflowId = workflowId;
        this.objectName = objectName;
    }

    public int getObjType() {
        return objType;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public String getObjectName() {
        return objectName;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }
}
