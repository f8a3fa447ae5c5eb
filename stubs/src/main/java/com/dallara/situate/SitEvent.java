// Stand-in for the platform's SitEvent (com.dallara.situate is not in the repository).
package com.dallara.situate;

import java.io.Serializable;

public class SitEvent implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String source;
    private final String guid;
    private final String cls;
    private final String operation;
    private final String workflowName;
    private final String triggerName;
    private Object object;
    private UserPrompt2 variables;
    private String assetId;
    private String assetName;
    private String taskLog;
    private String description;
    private int updateType;
    private Attributes attributes;

    public SitEvent(String source, String guid, String cls, String operation, String workflowName,
            String triggerName, Object object, UserPrompt2 variables)
    {
        this.source = source;
        this.guid = guid;
        this.cls = cls;
        this.operation = operation;
        this.workflowName = workflowName;
        this.triggerName = triggerName;
        this.object = object;
        this.variables = variables;
    }

    public String getSource()
    {
        return source;
    }

    public String getGuid()
    {
        return guid;
    }

    public String getCls()
    {
        return cls;
    }

    public String getOperation()
    {
        return operation;
    }

    public String getWorkflowName()
    {
        return workflowName;
    }

    public String getTriggerName()
    {
        return triggerName;
    }

    public Object getObject()
    {
        return object;
    }

    public UserPrompt2 getVariables()
    {
        return variables;
    }

    public String getAssetId()
    {
        return assetId;
    }

    public String getAssetName()
    {
        return assetName;
    }

    public void setAsset(String assetId, String assetName)
    {
        this.assetId = assetId;
        this.assetName = assetName;
    }

    public String getTaskLog()
    {
        return taskLog;
    }

    public void setTaskLog(String taskLog)
    {
        this.taskLog = taskLog;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /** Progress of a lengthy operation: 1 started, 2 update, 3 done, 4 failed. */
    public int getUpdateType()
    {
        return updateType;
    }

    public void setUpdateType(int updateType)
    {
        this.updateType = updateType;
    }

    public Attributes getAttributes()
    {
        return attributes;
    }

    public void setAttributes(Attributes attributes)
    {
        this.attributes = attributes;
    }

    public String toString()
    {
        return "SitEvent[cls=" + cls + ", guid=" + guid + ", op=" + operation + ", name=" + workflowName
                + ", trigger=" + triggerName + ", asset=" + assetName + ", update=" + updateType + "]";
    }
}
