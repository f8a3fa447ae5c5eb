/*
 * Holds the settings of a timeout task: a timeout and a soft timeout, each a string paired with a
 * flag named expression, plus a softAction code with a workflow id, a trigger id and a parameter
 * array stored beside it. encodeJSON and decodeJSON map every field under a key of the same name,
 * after the superclass fields. clone, equals and hashCode each cover the same eight fields on top
 * of the superclass.
 */
package com.dallara.wf.config;

import com.dallara.situate.JSONException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.wf.WorkflowConfigObject;

import java.util.Arrays;
import java.util.Objects;

public class TimeoutTaskConfig extends WorkflowConfigObject
{
    /**
     * Named values for softAction. setSoftAction and decodeJSON store any int without checking it
     * against these two.
     */
    public static final int SOFT_ALERT = 1;
    public static final int SOFT_WORKFLOW = 2;

    /**
     * Kept as text beside its expression flag; nothing in this class parses it.
     */
    private String timeout ;
    private boolean expression;
    private String softTimeout;
    private boolean softExpression;
    /**
     * New instances start at SOFT_ALERT, but decodeJSON overwrites this with whatever readInt
     * returns.
     */
    private int softAction = SOFT_ALERT;
    private String softWorkflowId;
    private String softTriggerId;
    private WorkflowExecTaskConfig.Parameter[] softWorkflowParameters;

    @Override
    public JSONUtils.JBuilder encodeJSON(JSONUtils.JBuilder b)
            throws NoJSONMappingException
    {
        // The inherited fields are written inside this object, before the timeout keys.
        b.startObject();
        super.encodeJSON(b);

        b.append("timeout", timeout);
        b.append("expression", expression);

        b.append("softTimeout", softTimeout);
        b.append("softExpression", softExpression);
        b.append("softAction", softAction);

        b.append("softWorkflowId", softWorkflowId);
        b.append("softTriggerId", softTriggerId);
        b.append("softWorkflowParameters", softWorkflowParameters);

        return b.endObject();
    }

    @Override
    public JSONUtils.JReader decodeJSON(JSONUtils.JReader jb)
            throws JSONException
    {
        super.decodeJSON(jb);
        timeout = jb.readString("timeout");
        expression = jb.readBoolean("expression");

        softTimeout = jb.readString("softTimeout");
        softExpression = jb.readBoolean("softExpression");
        softAction = jb.readInt("softAction");

        softWorkflowId = jb.readString("softWorkflowId");
        softTriggerId = jb.readString("softTriggerId");

        // The cast works only if readObjectArray builds a real Parameter[]. A plain Object[] would
        // throw ClassCastException here.
        softWorkflowParameters = (WorkflowExecTaskConfig.Parameter[])jb.readObjectArray(WorkflowExecTaskConfig.Parameter.class, "softWorkflowParameters");

        return jb;
    }

    public String getSoftTimeout()
    {
        return softTimeout;
    }

    public void setSoftTimeout(String softTimeout)
    {
        this.softTimeout = softTimeout;
    }

    public boolean isSoftExpression()
    {
        return softExpression;
    }

    public void setSoftExpression(boolean softExpression)
    {
        this.softExpression = softExpression;
    }

    public int getSoftAction()
    {
        return softAction;
    }

    public void setSoftAction(int softAction)
    {
        this.softAction = softAction;
    }

    public String getSoftWorkflowId()
    {
        return softWorkflowId;
    }

    public void setSoftWorkflowId(String softWorkflowId)
    {
        this.softWorkflowId = softWorkflowId;
    }

    public String getSoftTriggerId()
    {
        return softTriggerId;
    }

    public void setSoftTriggerId(String softTriggerId)
    {
        this.softTriggerId = softTriggerId;
    }

    public WorkflowExecTaskConfig.Parameter[] getSoftWorkflowParameters()
    {
        return softWorkflowParameters;
    }

    public void setSoftWorkflowParameters(WorkflowExecTaskConfig.Parameter[] softWorkflowParameters)
    {
        this.softWorkflowParameters = softWorkflowParameters;
    }

    public String getTimeout()
    {
        return timeout;
    }

    public void setTimeout(String timeout)
    {
        this.timeout = timeout;
    }

    public boolean isExpression()
    {
        return expression;
    }

    public void setExpression(boolean expression)
    {
        this.expression = expression;
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        // Strings are immutable and copied by reference. softWorkflowParameters is the same array
        // in both objects, so setting an element through one changes the other.
        TimeoutTaskConfig c = (TimeoutTaskConfig)super.clone();

        c.timeout = timeout;
        c.expression = expression;
        c.softTimeout = softTimeout;
        c.softExpression = softExpression;
        c.softWorkflowId = softWorkflowId;
        c.softTriggerId = softTriggerId;
        c.softWorkflowParameters = softWorkflowParameters;
        c.softAction = softAction;

        return c;
    }

    @Override
    public int hashCode()
    {
        // Multiplier 47 with deepHashCode hashes the parameter array by its elements, which
        // matches the deepEquals used in equals; null strings add 0 through Objects.hashCode.
        int hash = 5 + super.hashCode();
        hash = 47 * hash + Objects.hashCode(this.timeout);
        hash = 47 * hash + (this.expression ? 1 : 0);
        hash = 47 * hash + Objects.hashCode(this.softTimeout);
        hash = 47 * hash + (this.softExpression ? 1 : 0);
        hash = 47 * hash + this.softAction;
        hash = 47 * hash + Objects.hashCode(this.softWorkflowId);
        hash = 47 * hash + Objects.hashCode(this.softTriggerId);
        hash = 47 * hash + Arrays.deepHashCode(this.softWorkflowParameters);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Exact class and superclass equality come first. Then the primitives, then the null-safe
        // string checks, and the parameter array last; two null arrays count as equal.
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
        final TimeoutTaskConfig other = (TimeoutTaskConfig)obj;
        if (this.expression != other.expression)
        {
            return false;
        }
        if (this.softExpression != other.softExpression)
        {
            return false;
        }
        if (this.softAction != other.softAction)
        {
            return false;
        }
        if (!Objects.equals(this.timeout, other.timeout))
        {
            return false;
        }
        if (!Objects.equals(this.softTimeout, other.softTimeout))
        {
            return false;
        }
        if (!Objects.equals(this.softWorkflowId, other.softWorkflowId))
        {
            return false;
        }
        if (!Objects.equals(this.softTriggerId, other.softTriggerId))
        {
            return false;
        }
        if (!Arrays.deepEquals(this.softWorkflowParameters, other.softWorkflowParameters))
        {
            return false;
        }
        return true;
    }

    /**
     * A fixed value stops Java serialization from rejecting a stream because a later build
     * computes a different default UID.
     */
    public static final long serialVersionUID = 8115948026043768731L;
}
