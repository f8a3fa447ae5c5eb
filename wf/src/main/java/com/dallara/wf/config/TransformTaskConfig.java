/*
 * Holds three strings for a transform task, a rule name, a function and a workflow variable name,
 * each starting empty. It maps them to and from JSON under keys of the same names, and clone,
 * equals and hashCode cover exactly these three fields on top of the superclass.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;

import java.util.Objects;

public class TransformTaskConfig extends WorkflowConfigObject
{
    private String ruleName = "";
    private String function = "";
    private String workflowVarName = "";

    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        TransformTaskConfig rc = (TransformTaskConfig)super.clone();
        rc.ruleName = ruleName;
        rc.function = function;
        rc.workflowVarName = workflowVarName;
        return rc;
    }

    @Override
    public boolean isConfigured()
    {
        // Returns true whatever the three fields hold, even when all are still empty.
        return true;
    }

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
            throws NoJSONMappingException
    {
        // super.encodeJSON writes the inherited fields into the object opened here. The three keys
        // are appended to the builder it returns, and endObject closes the object and yields the
        // builder handed back to the caller.
        b.startObject();
        return super.encodeJSON(b)
                        .append("ruleName", ruleName)
                        .append("function", function)
                        .append("workflowVarName", workflowVarName)
                    .endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
            throws JSONException
    {
        super.decodeJSON(jb);
        // Each key read here must match the name encodeJSON writes, or the value is lost on a
        // round trip.
        ruleName = jb.readString("ruleName");
        function = jb.readString("function");
        workflowVarName = jb.readString("workflowVarName");
        return jb;
    }

    public String getRuleName()
    {
        return ruleName;
    }

    public void setRuleName(String ruleName)
    {
        this.ruleName = ruleName;
    }

    public String getFunction()
    {
        return function;
    }

    public void setFunction(String function)
    {
        this.function = function;
    }

    public String getWorkflowVarName()
    {
        return workflowVarName;
    }

    public void setWorkflowVarName(String workflowVarName)
    {
        this.workflowVarName = workflowVarName;
    }

    @Override
    public int hashCode()
    {
        // Multiplier 29 over the three strings; Objects.hashCode makes a null field add 0, which
        // matches the null-safe Objects.equals checks in equals.
        int hash = 5 + super.hashCode();
        hash = 29 * hash + Objects.hashCode(this.ruleName);
        hash = 29 * hash + Objects.hashCode(this.function);
        hash = 29 * hash + Objects.hashCode(this.workflowVarName);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        final TransformTaskConfig other = (TransformTaskConfig)obj;
        if (!Objects.equals(this.ruleName, other.ruleName))
        {
            return false;
        }
        if (!Objects.equals(this.function, other.function))
        {
            return false;
        }
        if (!Objects.equals(this.workflowVarName, other.workflowVarName))
        {
            return false;
        }
        return true;
    }

    static final long serialVersionUID = 7388204699806451404L;
}
